/*
 * Parses one product-details JSON string into public fields and marks it parsed only when all
 * seven keys are present. isValid also rejects products whose description is empty or is the
 * marker "#HIDE#", which lets a listing be hidden from the store.
 */
package drarano.cylocklite.billing;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SkuDetail {
    public static String TAG = "SkuDetail";
    
    boolean unparsed = true;
    public String productId;
    public String type;
    public String price;
    public String priceAmountMicros;
    public String priceCurrencyCode;
    public String title;
    public String description;

    public SkuDetail(String skuDetailsInfo) {
        JSONTokener tokener = new JSONTokener(skuDetailsInfo);
        try {
            JSONObject json = (JSONObject) tokener.nextValue();
            productId = json.getString("productId");
            type = json.getString("type");
            price = json.getString("price");
            // The micros amount is kept as the raw string and never converted to a number.
            priceAmountMicros = json.getString("price_amount_micros");
            priceCurrencyCode = json.getString("price_currency_code");
            title = json.getString("title");
            description = json.getString("description");
            unparsed = false;
        } catch (JSONException e) {
            Log.e(TAG, "Error in JSON: " + e.getMessage());
        }
    }

    public boolean isValid() {
        return !unparsed && description != null && !description.isEmpty() && !description.equals("#HIDE#");
    }
}
