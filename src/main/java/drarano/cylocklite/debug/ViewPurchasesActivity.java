/*
 * Binds to the in-app billing service and, once connected, lists the app's owned subscriptions,
 * with each purchase's data and signature strings, in a single text view. onCreate shows a
 * placeholder and binds. onServiceConnected calls getPurchases and replaces the text with one of
 * four things: the listing, an empty-result message, a non-zero response code, or the
 * RemoteException message. onDestroy releases the binding.
 */
package drarano.cylocklite.debug;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import drarano.cylocklite.R;

import java.util.ArrayList;

public class ViewPurchasesActivity extends AppCompatActivity
{
    TextView purchasesText;
    private IInAppBillingService billingService;
    ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            billingService = IInAppBillingService.Stub.asInterface(service);

            Bundle activeSubs;
            try
            {
                // This uses API version 3 and item type "subs". Passing no continuation token
                // requests the first batch of purchases the service returns.
                activeSubs = billingService.getPurchases(3, getPackageName(), "subs", null);

                if(activeSubs == null)
                    purchasesText.setText("getPurchases() returned NULL");
                else if(activeSubs.getInt("RESPONSE_CODE") == 0)
                {
                    // The three lists are parallel, with entry i of each describing the same
                    // purchase, which is why the loop reads all three with one index.
                    ArrayList<String> purchaseList = activeSubs.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> purchaseDatList = activeSubs.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    ArrayList<String> signatureList = activeSubs.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

                    if(purchaseList.size() > 0)
                    {
                        StringBuilder sb = new StringBuilder();
                        for(int i=0; i< purchaseList.size(); i++)
                        {
                            // Each purchase becomes a block of SKU, data and signature ending in a
                            // blank line, so two purchases give two blocks separated by an empty
                            // line.
                            sb.append("Owned SKU: " + purchaseList.get(i));
                            sb.append("\nPurchase Data:\n" + purchaseDatList.get(i));
                            sb.append("\nSignature data:\n" + signatureList.get(i));
                            sb.append("\n\n");
                        }

                        purchasesText.setText(sb.toString());
                    }
                    else
                        purchasesText.setText("No purchased subscriptions");
                }
                else
                    purchasesText.setText("Another response code received: "+activeSubs.getInt("RESPONSE_CODE"));
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
                purchasesText.setText("getPurchases() failed: " + e.getMessage());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            billingService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_purchases);

        purchasesText =  findViewById(R.id.avp_maintext);
        // This placeholder stays until onServiceConnected overwrites it; if the service never
        // connects, it remains.
        purchasesText.setText("Querying purchases...");

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The binding made in onCreate is released whether or not the service is connected.
        unbindService(serviceConnection);
    }
}
