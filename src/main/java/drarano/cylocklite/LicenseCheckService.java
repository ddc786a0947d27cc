/*
 * Checks the user's subscription status with the Play in-app billing service and records it in the
 * default shared preferences. startLicenseCheck sends the CHECK_LICENSE intent, onHandleIntent
 * binds the billing service, and the connection callback queries active subscriptions, flips the
 * full-version flag when it disagrees with them and stamps the check time. It then adds product
 * details, which are also cached, and sends a local broadcast whose action is LICENSE_CHANGED when
 * the flag was flipped and LICENSE_CHECKED otherwise. The callback needs preferences from onCreate
 * and the binder set at connection time.
 */
package drarano.cylocklite;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import drarano.cylocklite.billing.SubscriptionSkus;
import drarano.cylocklite.billing.SkuDetail;

import java.util.ArrayList;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class LicenseCheckService extends IntentService {
    /**
     * Set in onCreate; holds the full-version flag, last check time and cached product fields.
     */
    SharedPreferences preferences;

    /**
     * Null until the connection arrives and again after a disconnect; addProductDetails calls it
     * without a null check.
     */
    private IInAppBillingService billingService;

    public LicenseCheckService() {
        super("LicenseCheckService");
    }

    ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            billingService = IInAppBillingService.Stub.asInterface(service);

            // Default action; replaced by LICENSE_CHANGED wherever the stored flag is flipped.
            Intent i = new Intent("drarano.cylocklite.BROADCAST_LICENSE_CHECKED");

            // The flag as it stood before this check, compared with the result to decide whether
            // it must change.
            boolean app_was_fullver = preferences.getBoolean(getApplicationContext().getString(R.string.pref_is_fullver), false);

            try {

                //Get a list of active subscriptions for this user
                Bundle activeSubscriptions = billingService.getPurchases(3, getPackageName(), "subs", (String) null);

                if (activeSubscriptions != null) {
                    int resp = activeSubscriptions.getInt("RESPONSE_CODE");
                    // Zero means success; any other code leaves the flag and timestamp unchanged
                    // and only logs.
                    if (resp == 0) {

                        //Use the list of active subscriptions to set the shared preference
                        //of whether the user bought the full version.
                        ArrayList<String> ownedSkus = activeSubscriptions.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

                        // Any owned subscription counts as the full version; which SKU is owned is
                        // not checked.
                        if (ownedSkus.size() == 0) {

                            //App thinks user bought the full version, but no subscription is active
                            if(app_was_fullver){
                                preferences.edit().putBoolean(getApplicationContext().getString(R.string.pref_is_fullver), false).apply();
                                i = new Intent("drarano.cylocklite.BROADCAST_LICENSE_CHANGED");
                            }
                        } else {

                            //An active subscription exists
                            if(!app_was_fullver){
                                preferences.edit().putBoolean(getApplicationContext().getString(R.string.pref_is_fullver), true).apply();
                                i = new Intent("drarano.cylocklite.BROADCAST_LICENSE_CHANGED");
                            }
                        }

                        // Recorded after every successful response, whether or not the flag
                        // changed.
                        preferences.edit().putLong(getApplicationContext().getString(R.string.pref_last_subcheck), System.currentTimeMillis()).apply();
                        Log.d("LicenseCheckService", "pref_last_subcheck timestamp updated");

                    } else {
                        Log.e("LicenseCheckService", "Another response code received: " + activeSubscriptions.getInt("RESPONSE_CODE"));
                    }
                } else {
                    // A null bundle is handled like no active subscription: the flag is cleared if
                    // set and the timestamp still updated.
                    if(app_was_fullver){
                        preferences.edit().putBoolean(getApplicationContext().getString(R.string.pref_is_fullver), false).apply();
                        i = new Intent("drarano.cylocklite.BROADCAST_LICENSE_CHANGED");
                    }
                    preferences.edit().putLong(getApplicationContext().getString(R.string.pref_last_subcheck), System.currentTimeMillis()).apply();
                    Log.d("LicenseCheckService", "pref_last_subcheck timestamp updated");
                }

            } catch (RemoteException e) {
                // After a remote failure the broadcast below still goes out, with whatever action
                // had been set by then.
                e.printStackTrace();
            }

            // Product details are attached whatever the purchase check found.
            i = addProductDetails(i);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(i);

        }
    };

    /**
     * Queries details for the SKUs from SubscriptionSkus; for each valid entry it writes extras
     * and cached preferences, so with several valid entries the last one's values remain.
     * Separately it tracks the highest-priced entry and caches that entry's price.
     */
    private Intent addProductDetails(Intent i){

        //Query product details
        try {
            ArrayList<String> skuList = SubscriptionSkus.getSkus();
            Bundle query = new Bundle();
            query.putStringArrayList("ITEM_ID_LIST", skuList);

            Bundle details = billingService.getSkuDetails(3, getPackageName(), "subs", query);
            if(details != null){
                int productDetailsRespCode = details.getInt("RESPONSE_CODE");
                if(productDetailsRespCode == 0){

                    long highestPriceAmount = 0;
                    int highestPriceIndex = 0;


                    ArrayList<String> detailsList = details.getStringArrayList("DETAILS_LIST");
                    for(int a = 0; a < detailsList.size(); a++){
                        SkuDetail skuDetails = new SkuDetail(detailsList.get(a));
                        // Play reports prices in micro-units, so 1.99 arrives as 1990000.
                        long curPriceAmount = Long.valueOf(skuDetails.priceAmountMicros);
                        // Strict comparison keeps the first of equal prices; if no price exceeds
                        // zero the index stays at 0.
                        if(curPriceAmount > highestPriceAmount){
                            highestPriceIndex = a;
                            highestPriceAmount = curPriceAmount;
                        }
                        if(skuDetails.isValid()){
                            i.putExtra("prod_sku", skuDetails.productId);
                            i.putExtra("prod_price", skuDetails.price);
                            i.putExtra("prod_desc", skuDetails.description);

                            preferences.edit().putString(getString(R.string.pref_cached_prod_sku), skuDetails.productId).apply();
                            preferences.edit().putString(getString(R.string.pref_cached_prod_price), skuDetails.price).apply();
                            preferences.edit().putString(getString(R.string.pref_cached_prod_desc), skuDetails.description).apply();
                        }
                    }

                    //Get price of the most expensive. Can be used to derive currency type
                    SkuDetail skuDetails = new SkuDetail(detailsList.get(highestPriceIndex));
                    preferences.edit().putString(getString(R.string.pref_cached_highest_price), skuDetails.price).apply();
                }
            }

        }catch (RemoteException e){
            e.printStackTrace();
        }

        // Returns the same intent, carrying product extras only when the query succeeded and a
        // valid entry was found.
        return i;
    }


    private void bindBillingService(){

        Intent billingServiceIntent =  new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the intent explicit, which bindService requires on Android 5.0
        // and later.
        billingServiceIntent.setPackage("com.android.vending");
        // Binding is asynchronous; the work continues in billingConnection.onServiceConnected.
        bindService(billingServiceIntent, billingConnection, Context.BIND_AUTO_CREATE);
    }

    public static void startLicenseCheck(Context context) {
        // A null context is ignored, so no check is started.
        if (context == null) return;

        final Intent intent = new Intent(context, LicenseCheckService.class);
        intent.setAction("drarano.cylocklite.action.CHECK_LICENSE");
        context.startService(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unbinds only when a binder was received; before connection or after a disconnect this is
        // skipped.
        if(billingService != null){
            unbindService(billingConnection);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only the CHECK_LICENSE action triggers binding; null intents and other actions do
        // nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if ("drarano.cylocklite.action.CHECK_LICENSE".equals(action)) {
                bindBillingService();
            }
        }
    }
}
