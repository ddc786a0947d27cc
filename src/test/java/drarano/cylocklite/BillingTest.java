/*
 * Checks the subscription flow against a spy billing service that records each buy request. The
 * About tab must show the free or full state, the cached or live product and price, and the buy or
 * manage button, each as LicenseCheckService last reported it. A licence check must set or clear
 * the purchased flag, hide the buy row on the fourth account, and cache the shown product and the
 * highest price. Purchase results are fed straight to onActivityResult, and PurchaseData and
 * SkuDetail are checked on their own for the JSON they accept. Every test starts from setUp's
 * store with one product and a user past the first launch.
 */
package drarano.cylocklite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;

import drarano.cylocklite.account.Account2;
import drarano.cylocklite.account.AccountDatabase;
import drarano.cylocklite.billing.PurchaseData;
import drarano.cylocklite.billing.SkuDetail;
import drarano.cylocklite.util.AppInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * The developer payload the app must send with a buy request and find again in purchase data;
     * a purchase carrying any other payload is invalid.
     */
    static final String PAYLOAD = "iWxc+V7oiw/83yqDXvKRqq+4pf9RzJJNBFSVCaG";
    static final String SKU = "cylocklite.subs.fullver.annual.prod1";
    Context app;
    SpyStore store;
    MainActivity main;

    /** Records what the app asks the store to sell. */
    static class SpyStore extends StandInBillingService {
        /**
         * Holds the last buy request as "sku type payload"; it stays null until the app calls
         * getBuyIntent.
         */
        String bought;

        @Override
        public Bundle getBuyIntent(int v, String pkg, String sku, String type, String payload) throws android.os.RemoteException {
            // The request is recorded before delegating, so the app still gets the bundle the base
            // service returns.
            bought = sku + " " + type + " " + payload;
            return super.getBuyIntent(v, pkg, sku, type, payload);
        }
    }

    @Before
    public void setUp() throws Exception {
        app = Host.app();
        store = Host.bindStore(new SpyStore());
        // Only this product exists at first: price "$1.99" with 1990000 micros in USD, titled
        // "Full" with the description "All accounts", which About shows once it is cached.
        store.addProduct(SKU, "$1.99", 1990000, "USD", "Full", "All accounts");
        Host.pastFirstLaunch("me@gmail.com");
    }

    void startMain() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    static void idle() {
        // Runs only the tasks already due, without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void openAbout() {
        main.findViewById(R.id.action_bnav_about).performClick();
        idle();
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    void click(int id) {
        main.findViewById(id).performClick();
        idle();
    }

    /**
     * Takes the next started activity, asserts it is ACTION_VIEW and returns its URI.
     */
    Uri nextView() {
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        return next.getData();
    }

    String pref(int key) {
        // Returns null when the cached value has never been written.
        return PreferenceManager.getDefaultSharedPreferences(app).getString(app.getString(key), null);
    }

    /**
     * The purchase JSON PurchaseData reads; whether it is valid depends on the package name and
     * the payload passed in.
     */
    static String purchase(String pkg, String payload) throws Exception {
        return new JSONObject().put("orderId", "o1").put("packageName", pkg).put("productId", SKU)
                .put("developerPayload", payload).put("purchaseToken", "t").put("autoRenewing", true)
                .put("purchaseTime", 1L).put("purchaseState", 0).toString();
    }

    void deliverPurchase(int code, String data) {
        // Calls onActivityResult directly with request code 4321 and the extras a billing flow
        // returns. In the Play Billing API, response code 0 is OK, 6 is ERROR and 7 is
        // ITEM_ALREADY_OWNED.
        main.onActivityResult(4321, Activity.RESULT_OK,
                new Intent().putExtra("RESPONSE_CODE", code).putExtra("INAPP_PURCHASE_DATA", data));
        idle();
    }

    @Test
    public void aboutShowsStateBuysAndVisits() {
        startMain();
        openAbout();
        assertEquals("1.0", text(R.id.about_appver));
        assertEquals("Free version", text(R.id.about_pur_name));
        assertEquals(app.getString(R.string.pref_default_prod_price), text(R.id.about_pur_price));
        assertEquals(app.getString(R.string.pref_default_prod_desc), text(R.id.about_desc1));
        // Until a licence check has run, About shows the default price and text and the buy button
        // reads "Connecting…".
        assertEquals("Connecting…", text(R.id.about_btn_buy));

        Host.runStarted(LicenseCheckService.class);
        assertEquals("Buy", text(R.id.about_btn_buy));
        click(R.id.about_btn_buy);
        // Clicking Buy sends SKU with type "subs" and PAYLOAD, yet no activity is started for a
        // result and the version label stays free.
        assertEquals(SKU + " subs " + PAYLOAD, store.bought);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals("Free version", text(R.id.about_pur_name));

        click(R.id.about_btn_visit);
        assertEquals(Uri.parse("http://www.cyauth.com/"), nextView());

        // A fresh MainActivity shows "$1.99" and "All accounts", values cached by the earlier
        // check rather than the resource defaults.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        openAbout();
        assertEquals("$1.99", text(R.id.about_pur_price));
        assertEquals("All accounts", text(R.id.about_desc1));
        store.addOwnedSubscription(SKU, PAYLOAD);
        // Once the store reports the owned subscription, the next check turns the label to "Full
        // version", and the button opens the store's market page instead of buying.
        Host.runStarted(LicenseCheckService.class);
        assertEquals("Full version", text(R.id.about_pur_name));
        assertEquals("Manage subscription", text(R.id.about_btn_buy));
        click(R.id.about_btn_buy);
        assertEquals(Uri.parse("market://details?id=drarano.cylocklite"), nextView());
    }

    @Test
    public void licenceCheckFollowsTheStore() throws Exception {
        for (int n = 1; n <= 4; n++) {
            // Four accounts are one more than the free limit; ('A' + n) gives the secrets distinct
            // last letters B to E.
            AccountDatabase.insertAccount(app, new Account2(app, Uri.parse("otpauth://totp/a" + n + "?secret=JBSWY3DPEHPK3PX" + (char) ('A' + n))));
        }
        store.addOwnedSubscription(SKU, PAYLOAD);
        startMain();
        // Before any check the fourth row still offers Buy, even though the store already owns the
        // subscription.
        assertEquals(View.VISIBLE, fourthRow().findViewById(R.id.acc_buy1).getVisibility());
        Host.runStarted(LicenseCheckService.class);
        assertTrue(AppInfo.isPurchased(app));
        assertEquals(View.GONE, fourthRow().findViewById(R.id.acc_buy1).getVisibility());
        assertEquals("$1.99", pref(R.string.pref_cached_prod_price));
        assertEquals(SKU, pref(R.string.pref_cached_prod_sku));
        assertEquals("All accounts", pref(R.string.pref_cached_prod_desc));

        openAbout();
        Host.runStarted(LicenseCheckService.class);
        assertEquals("Full version", text(R.id.about_pur_name));
        // Rebinding gives a store that no longer reports the subscription, so the next check
        // clears the purchased flag and About returns to "Free version" and "Buy".
        Host.bindStore();
        click(R.id.action_bnav_home);
        openAbout();
        Host.runStarted(LicenseCheckService.class);
        assertFalse(AppInfo.isPurchased(app));
        assertEquals("Free version", text(R.id.about_pur_name));
        assertEquals("Buy", text(R.id.about_btn_buy));
    }

    View fourthRow() {
        RecyclerView list = main.findViewById(R.id.home_acc_list);
        // RecyclerView binds only rows that fit. Measuring with unspecified specs and laying out
        // 480 by 4000 px gives the fourth row a view holder.
        list.measure(0, 0);
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(3).itemView;
    }

    @Test
    public void licenceCheckCachesShownProductAndHighestPrice() throws Exception {
        // prod2's "#HIDE#" and prod3's empty description make both invalid SkuDetails. The shown
        // product stays prod1 at "$1.99", while the cached highest price is prod2's "$2.99", so
        // hidden products still count for it.
        store.addProduct("cylocklite.subs.fullver.annual.prod2", "$2.99", 2990000, "USD", "Old", "#HIDE#");
        store.addProduct("cylocklite.subs.fullver.annual.prod3", "$0.99", 990000, "USD", "Empty", "");
        startMain();
        Host.runStarted(LicenseCheckService.class);
        assertEquals("$1.99", pref(R.string.pref_cached_prod_price));
        assertEquals("$2.99", pref(R.string.pref_cached_highest_price));
        openAbout();
        Host.runStarted(LicenseCheckService.class);
        assertEquals("$1.99", text(R.id.about_pur_price));
        assertEquals("$2.99", text(R.id.about_pur_price2));
        assertEquals(View.VISIBLE, main.findViewById(R.id.about_pur_price2).getVisibility());
    }

    @Test
    public void validPurchaseResultGivesFullVersion() throws Exception {
        startMain();
        deliverPurchase(0, purchase("drarano.cylocklite", PAYLOAD));
        assertTrue(AppInfo.isPurchased(app));
        assertEquals("Subscription purchase success", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void purchaseResultBranches() throws Exception {
        startMain();
        // A well-formed purchase with the wrong payload is reported with the same toast as
        // unparsable data, and the app stays free.
        deliverPurchase(0, purchase("drarano.cylocklite", "other"));
        assertEquals("Failed to parse purchase data.", ShadowToast.getTextOfLatestToast());
        deliverPurchase(6, null);
        assertEquals("Purchase failed", ShadowToast.getTextOfLatestToast());
        assertFalse(AppInfo.isPurchased(app));
        // ITEM_ALREADY_OWNED grants the full version even with no purchase data.
        deliverPurchase(7, null);
        assertTrue(AppInfo.isPurchased(app));
    }

    @Test
    public void purchaseDataAndSkuDetailValidity() throws Exception {
        assertTrue(new PurchaseData(purchase("drarano.cylocklite", PAYLOAD)).isValid());
        assertFalse(new PurchaseData(purchase("other.app", PAYLOAD)).isValid());
        // A valid purchase needs both this package name and exactly PAYLOAD; truncated JSON, or
        // JSON without the other fields, is invalid.
        assertFalse(new PurchaseData(purchase("drarano.cylocklite", PAYLOAD + "x")).isValid());
        assertFalse(new PurchaseData("{\"packageName\":").isValid());
        assertFalse(new PurchaseData("{\"packageName\":\"drarano.cylocklite\"}").isValid());

        // JSONObject.put changes this object in place, so each check below adds to, or overwrites,
        // the fields of the one before.
        JSONObject sku = new JSONObject().put("productId", SKU).put("type", "subs").put("price", "$1")
                .put("price_amount_micros", "1000000").put("price_currency_code", "USD").put("title", "T");
        // A SkuDetail needs a description: one missing, empty or "#HIDE#" makes it invalid, as
        // does JSON that will not parse.
        assertFalse(new SkuDetail(sku.toString()).isValid());
        assertTrue(new SkuDetail(sku.put("description", "D").toString()).isValid());
        assertFalse(new SkuDetail(sku.put("description", "#HIDE#").toString()).isValid());
        assertFalse(new SkuDetail(sku.put("description", "").toString()).isValid());
        assertFalse(new SkuDetail("{").isValid());
    }
}
