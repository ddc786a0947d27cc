/*
 * Binds to the in-app billing service, asks it for details of one subscription SKU, and fills a
 * spinner with one numeric entry per returned detail string. Picking a spinner entry shows that
 * detail's fields. The query runs inside the service connection callback, so nothing appears until
 * binding succeeds, and infoText reports each outcome. The skuDetails array is filled by that
 * callback and read by showSku at the spinner position. onDestroy releases the binding made in
 * onCreate.
 */
package drarano.cylocklite.debug;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import drarano.cylocklite.R;
import drarano.cylocklite.billing.SkuDetail;

import java.util.ArrayList;

public class SkuDetailsActivity extends AppCompatActivity
{
    TextView infoText;
    Spinner skuSpinner;
    /**
     * Entry i corresponds to spinner position i, because the spinner labels are the indices
     * themselves.
     */
    SkuDetail[] skuDetails;
    private IInAppBillingService billingService;
    /**
     * The service connection callbacks run on the main thread, so they can update the views
     * directly.
     */
    ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            billingService = IInAppBillingService.Stub.asInterface(service);

            ArrayList<String> skuList = new ArrayList<>();
            skuList.add("cylocklite.subs.fullver.monthly");
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
            Bundle skuDetails;

            try
            {
                // This uses API version 3 and item type "subs", with the SKU list carried under
                // ITEM_ID_LIST. A RESPONSE_CODE of 0 takes the success branch, and any other code
                // is shown as a number.
                skuDetails = billingService.getSkuDetails(3, getPackageName(), "subs", querySkus);

                if(skuDetails == null)
                    infoText.setText("getSkuDetails() returned NULL");
                else if(skuDetails.getInt("RESPONSE_CODE") == 0)
                {
                    ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
                    if(responseList.size() > 0)
                    {
                        // This assigns the activity field, which is hidden inside this method by
                        // the local Bundle of the same name.
                        SkuDetailsActivity.this.skuDetails = new SkuDetail[responseList.size()];
                        String[] spinnerValues = new String[responseList.size()];
                        for(int i=0; i<responseList.size(); i++)
                        {
                            SkuDetailsActivity.this.skuDetails[i] = new SkuDetail(responseList.get(i));
                            // The labels are plain positions, so two details give "0" and "1", and
                            // the selected position indexes skuDetails directly.
                            spinnerValues[i] = String.valueOf(i);
                        }

                        ArrayAdapter<String> spinnerAdapter =
                                new ArrayAdapter<>(
                                        SkuDetailsActivity.this,
                                        android.R.layout.simple_spinner_item,
                                        spinnerValues);
                        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        // Once the adapter is set, the spinner's first item is selected, and that
                        // reaches showSku through the listener set in onCreate.
                        skuSpinner.setAdapter(spinnerAdapter);
                    }
                    else
                        infoText.setText("No SKUs retrieved");
                }
                else
                    infoText.setText("Another response code received: "+skuDetails.getInt("RESPONSE_CODE"));
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
                infoText.setText("getSkuDetails() failed: " + e.getMessage());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            billingService = null;
        }
    };

    /**
     * Shows skuDetails[index] only when that entry reports it was parsed; otherwise only the
     * status line changes. index comes from the spinner position, so it lies in
     * 0..skuDetails.length-1.
     */
    void showSku(int index)
    {
        if(skuDetails[index].isValid())
        {
            TextView prodId = findViewById(R.id.skudet_prod_id);
            TextView type = findViewById(R.id.skudet_type);
            TextView price = findViewById(R.id.skudet_price);
            TextView title = findViewById(R.id.skudet_title);
            TextView desc = findViewById(R.id.skudet_desc);

            prodId.setText(skuDetails[index].productId);
            type.setText(skuDetails[index].type);
            price.setText(skuDetails[index].price);
            title.setText(skuDetails[index].title);
            desc.setText(skuDetails[index].description);

            infoText.setText("skuDetail displayed");
        }
        else
        {
            infoText.setText("skuDetail not parsed successfully");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sku_details);

        infoText =  findViewById(R.id.skudet_textInfo);
        skuSpinner = findViewById(R.id.skudet_spinner);
        skuSpinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener()
                {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                    {
                        showSku(position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}
                }
        );

        // The explicit package ties this action intent to the Play Store app, and BIND_AUTO_CREATE
        // starts the service if it is not running. The query itself waits for onServiceConnected.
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
