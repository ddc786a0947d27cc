/*
 * Stand-in for the Play Store's billing service, which is not served here. A Binder to hand to
 * the app's binding of "com.android.vending.billing.InAppBillingService.BIND". It answers unpaid:
 * it owns no subscription and knows no product, and it cannot sell. Only a test's own call to
 * addProduct or addOwnedSubscription gives it products or an owned subscription; the app never
 * calls them.
 */
package com.android.vending.billing;

import android.os.Bundle;
import android.os.RemoteException;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInBillingService extends IInAppBillingService.Stub {
    public static final int RESULT_OK = 0;
    public static final int RESULT_BILLING_UNAVAILABLE = 3;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;

    private static final String TYPE_SUBS = "subs";

    // Product id to its details JSON
    private final Map<String, String> products = new LinkedHashMap<>();
    // Owned subscription's product id to its developer payload
    private final Map<String, String> owned = new LinkedHashMap<>();

    /**
     * For tests only: makes the store know a subscription product, in the details JSON that
     * getSkuDetails answers with.
     */
    public void addProduct(String sku, String price, long priceAmountMicros, String currencyCode,
            String title, String description) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("productId", sku);
        json.put("type", TYPE_SUBS);
        json.put("price", price);
        json.put("price_amount_micros", String.valueOf(priceAmountMicros));
        json.put("price_currency_code", currencyCode);
        json.put("title", title);
        json.put("description", description);
        products.put(sku, json.toString());
    }

    /**
     * For tests only: makes the user own a subscription, which getPurchases then lists.
     */
    public void addOwnedSubscription(String sku, String developerPayload) {
        owned.put(sku, developerPayload);
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException {
        ArrayList<String> details = new ArrayList<>();
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (TYPE_SUBS.equals(type) && skus != null) {
            for (String sku : skus) {
                if (products.containsKey(sku)) {
                    details.add(products.get(sku));
                }
            }
        }
        Bundle result = new Bundle();
        if (details.isEmpty()) {
            result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
        } else {
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("DETAILS_LIST", details);
        }
        return result;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException {
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
        return result;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException {
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        if (TYPE_SUBS.equals(type)) {
            for (Map.Entry<String, String> entry : owned.entrySet()) {
                try {
                    JSONObject json = new JSONObject();
                    json.put("orderId", "standin." + items.size());
                    json.put("packageName", packageName);
                    json.put("productId", entry.getKey());
                    json.put("purchaseTime", System.currentTimeMillis());
                    json.put("purchaseState", 0);
                    json.put("developerPayload", entry.getValue());
                    json.put("purchaseToken", "standin-token." + entry.getKey());
                    json.put("autoRenewing", true);
                    data.add(json.toString());
                } catch (JSONException e) {
                    throw new RemoteException(e.getMessage());
                }
                items.add(entry.getKey());
                // The stand-in signs nothing
                signatures.add("");
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", RESULT_OK);
        result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return result;
    }
}
