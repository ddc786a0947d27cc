/*
 * Opens the hidden debug menu by tapping the toolbar logo and checks its three screens against
 * prepared data: a monthly product and an owned subscription in the billing service, and one sync
 * file under the signed-in user's drive folder. AsyncTask work is forced to run inline so each
 * screen has its result once the looper idles. Each screen is started from the intent the debug
 * menu fires, and its text views are read back.
 */
package drarano.cylocklite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;

import drarano.cylocklite.debug.SkuDetailsActivity;
import drarano.cylocklite.debug.ViewPurchasesActivity;
import drarano.cylocklite.debug.ViewSyncFileActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DebugScreensTest {
    static final String OWNED = "cylocklite.subs.fullver.annual.prod1";

    /**
     * All clicks happen before a single idle, so the handlers see them back to back and no posted
     * work runs in between.
     */
    static void tap(View view, int times) {
        for (int n = 0; n < times; n++) view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a button of the debug menu and starts the screen it asks for. */
    static Activity open(Activity debug, int button, Class<? extends Activity> type) {
        tap(debug.findViewById(button), 1);
        Intent next = shadowOf(debug).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // Building from the started intent passes the debug menu's extras to the screen.
        Activity screen = Robolectric.buildActivity(type, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void logoTapsOpenDebugScreens() throws Exception {
        Context app = Host.app();
        StandInBillingService store = Host.bindStore();
        store.addProduct("cylocklite.subs.fullver.monthly", "$0.99", 990000, "USD", "Monthly", "Every account");
        store.addOwnedSubscription(OWNED, "payload");
        Host.pastFirstLaunch("me@gmail.com");
        File drive = new File(app.getFilesDir(), "drive/me@gmail.com");
        drive.mkdirs();
        // The file on disk is "1000-cylock-lite.data", but the sync screen reports its name as
        // "cylock-lite.data", without the leading number and dash.
        try (FileWriter out = new FileWriter(new File(drive, "1000-cylock-lite.data"))) {
            out.write("{\"accounts\":[]}");
        }
        // Runs every AsyncTask's background work on the calling thread, so loading ends before the
        // looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View logo = main.findViewById(R.id.main_toolbar_logo);
        // Ten taps, then a five-second pause, then one tap start nothing. The ten taps that follow
        // that single tap with no pause do open DebugActivity.
        tap(logo, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        tap(logo, 1);
        assertNull(shadowOf(main).getNextStartedActivity());
        tap(logo, 10);
        Intent debugIntent = shadowOf(main).getNextStartedActivity();
        assertEquals(DebugActivity.class.getName(), debugIntent.getComponent().getClassName());
        Activity debug = Robolectric.buildActivity(DebugActivity.class, debugIntent).setup().get();

        Activity sku = open(debug, R.id.debug_btn_skudetails, SkuDetailsActivity.class);
        assertEquals("skuDetail displayed", text(sku, R.id.skudet_textInfo));
        assertEquals("$0.99", text(sku, R.id.skudet_price));
        assertEquals("Every account", text(sku, R.id.skudet_desc));

        Activity purchases = open(debug, R.id.debug_btn_purchases, ViewPurchasesActivity.class);
        // The purchases screen lists each owned SKU, followed by its purchase data as JSON.
        assertTrue(text(purchases, R.id.avp_maintext).startsWith("Owned SKU: " + OWNED + "\nPurchase Data:\n{"));

        Activity sync = open(debug, R.id.debug_btn_syncfile, ViewSyncFileActivity.class);
        // The file's one line comes back with a newline added.
        assertEquals("{\"accounts\":[]}\n", text(sync, R.id.textView));
        assertEquals(View.VISIBLE, sync.findViewById(R.id.textView).getVisibility());
        assertTrue(text(sync, R.id.viewsync_log).contains("1 files queried"));
        assertTrue(text(sync, R.id.fileInfo).startsWith("Filename: cylock-lite.data"));
    }
}
