/*
 * Parses the purchase JSON string returned by billing into public fields. unparsed stays true if
 * the JSON is malformed or any required key is missing; orderId is the only optional key. isValid
 * accepts a purchase only if parsing succeeded, the package name matches this app's and
 * developerPayload equals a fixed expected string. A payload mismatch is reported through
 * CrashLog.
 */
package drarano.cylocklite.billing;

import android.util.Log;

import drarano.cylocklite.util.CrashLog;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class PurchaseData {
    public static String TAG = "PurchaseData";

    /**
     * Fields read before a failing key keep their values, so only this flag shows whether parsing
     * completed.
     */
    public boolean unparsed = true;
    public String orderId;
    public String packageName;
    public String productId;
    public String developerPayload;
    public String purchaseToken;
    public boolean autoRenewing;
    public long purchaseTime;
    int purchaseState;

    public PurchaseData(String purchaseInfo) {
        JSONTokener tokener = new JSONTokener(purchaseInfo);
        try {
            JSONObject json = (JSONObject) tokener.nextValue();
            if (json.has("orderId"))
                orderId = json.getString("orderId");
            packageName = json.getString("packageName");
            productId = json.getString("productId");
            developerPayload = json.getString("developerPayload");
            purchaseToken = json.getString("purchaseToken");
            autoRenewing = json.getBoolean("autoRenewing");
            purchaseTime = json.getLong("purchaseTime");
            purchaseState = json.getInt("purchaseState");
            unparsed = false;
        } catch (JSONException e) {
            Log.e(TAG, "Error in JSON: " + e.getMessage());
        }
    }

    public boolean isValid() {
        if(!unparsed) {
            // Checked before the package name so that a mismatch is reported even when the package
            // also differs.
            boolean payloadVerified = developerPayload.equals("iWxc+V7oiw/83yqDXvKRqq+4pf9RzJJNBFSVCaG");
            if(!payloadVerified)
                CrashLog.reportError("PurchaseData", "developerPayload Mismatch");
            return packageName.equals("drarano.cylocklite") && payloadVerified ;
        }
        else return false;
    }
}
