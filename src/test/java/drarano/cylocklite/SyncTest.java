/*
 * Exercises the settings screen, Drive sync and the choice of sync account under Robolectric, with
 * a Drive account's app folder played by a per-account directory under the app's files dir.
 * Accounts reach the database either directly through AccountDatabase or through AccountSync,
 * which the tests show also queues sync ops; runSync then runs the GDriveSyncService starts the
 * app made. Each sync is checked on three sides: the local list, the single data file in the
 * folder and the queued ops, which must be null after a successful sync.
 */
package drarano.cylocklite;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import drarano.cylocklite.account.Account2;
import drarano.cylocklite.account.AccountDatabase;
import drarano.cylocklite.account.AccountSync;
import drarano.cylocklite.account.ExternalData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Settings, Drive sync and the sync account, and the sync's replay and error rules. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    static final String ME = "me@gmail.com", OTHER = "other@gmail.com";
    /**
     * Distinct secrets, one per account within a test.
     */
    static final String K1 = "JBSWY3DPEHPK3PXP", K2 = "GEZDGNBVGY3TQOJQ", K3 = "MFRGGZDFMZTWQ2LK",
            K4 = "KRSXG5CTMVRXEZLU", K5 = "ONSWG4TFORZWK3DQ";
    Application app;
    /**
     * Actions caught by the receivers from listen, in arrival order; cleared by hand between
     * phases of a test.
     */
    final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        // Host.app resets the database, local broadcast and FileProvider singletons; bindStore
        // answers the billing bind intent.
        app = (Application) Host.app();
        Host.bindStore();
    }

    Account2 acc(String label, String secret) {
        Account2 a = new Account2(app);
        a.label = label;
        a.setSecret(secret);
        return a;
    }

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    String pref(int key) {
        return prefs().getString(app.getString(key), null);
    }

    File folder(String account) {
        // The directory the tests treat as a Drive account's app folder: files/drive/ followed by
        // the account name.
        return new File(app.getFilesDir(), "drive/" + account);
    }

    /** The sync file as another device left it in the Drive app folder. */
    void cloud(String content) throws Exception {
        folder(ME).mkdirs();
        // The file name is a millisecond timestamp plus the data-file suffix that cloudLabels
        // filters on.
        try (FileWriter w = new FileWriter(new File(folder(ME), System.currentTimeMillis() + "-cylock-lite.data"))) {
            w.write(content);
        }
    }

    List<String> cloudLabels() throws Exception {
        File[] files = folder(ME).listFiles((d, n) -> n.endsWith("-cylock-lite.data"));
        // Exactly one data file must remain, so a sync that rewrites the file may leave no second
        // copy behind.
        assertEquals(1, files.length);
        try (InputStream in = new FileInputStream(files[0])) {
            return labels(ExternalData.readExport(app, in));
        }
    }

    static List<String> labels(List<Account2> list) {
        List<String> out = new ArrayList<>();
        for (Account2 a : list) out.add(a.label);
        return out;
    }

    List<String> local() {
        return labels(AccountDatabase.getAccounts(app));
    }

    /** Runs the GDriveSyncService that the app started, as the host runs an IntentService; other starts are dropped. */
    void runSync() {
        // Host.runStarted runs every started GDriveSyncService and drops other starts; a count of
        // zero means the app never asked for a sync.
        assertTrue("no sync started", Host.runStarted(GDriveSyncService.class) > 0);
    }

    void listen(String action) {
        // Registered with the local broadcast manager, which Host.app resets, so receivers from an
        // earlier test never see these broadcasts.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter(action));
    }

    MainActivity start() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idles so work the activity posted while starting, such as the account picker, has begun
        // before the test looks.
        ShadowLooper.idleMainLooper();
        return a;
    }

    static ShadowActivity.IntentForResult picker(Activity a) {
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        // The picker is expected under request code 3003 and as the platform's account chooser
        // activity.
        assertEquals(3003, r.requestCode);
        assertEquals("android.accounts.ChooseTypeAndAccountActivity", r.intent.getComponent().getClassName());
        return r;
    }

    /** Answers the account picker as the AccountManager chooser does. */
    static void pick(Activity a, String name) {
        // The result carries account name and type the way the chooser returns them; idling lets
        // the activity act on it.
        shadowOf(a).receiveResult(picker(a).intent, Activity.RESULT_OK, new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, name).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
        ShadowLooper.idleMainLooper();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsScreen() throws Exception {
        Host.pastFirstLaunch(ME);
        shadowOf(AccountManager.get(app)).addAccount(new android.accounts.Account(OTHER, "com.google"));
        AccountDatabase.insertAccount(app, acc("alice", K1));
        // The loop after start drains services started at launch, so the runSync below counts only
        // the sync the button asks for.
        MainActivity a = start();
        while (shadowOf(app).getNextStartedService() != null) ;
        a.findViewById(R.id.action_bnav_settings).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ME, text(a, R.id.set_sync_acc_summary));

        a.findViewById(R.id.set_layout_sync).performClick();
        // The summary switches to the started text as soon as the row is tapped, before the
        // service runs, and goes back once it finishes with a completed toast.
        assertEquals(app.getString(R.string.set_sync_started), text(a, R.id.set_sync_summary));
        runSync();
        assertEquals(app.getString(R.string.set_sync_start), text(a, R.id.set_sync_summary));
        assertEquals(app.getString(R.string.set_sync_toast_completed), ShadowToast.getTextOfLatestToast());
        assertEquals(asList("alice"), cloudLabels());

        a.findViewById(R.id.set_hideotp_switch).performClick();
        assertTrue(prefs().getBoolean(app.getString(R.string.pref_hideotp), false));

        a.findViewById(R.id.set_layout_widget).performClick();
        assertEquals(WidgetConfigActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        a.findViewById(R.id.set_layout_exportdata).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment export = (DialogFragment) a.getFragmentManager().findFragmentByTag("ExportDialog");
        assertTrue(export.getDialog().isShowing());
        export.dismiss();
        ShadowLooper.idleMainLooper();

        a.findViewById(R.id.set_layout_sync_acc).performClick();
        // Switching the sync account saves and shows the new name; the next sync creates that
        // account's folder and leaves the local list empty, since that folder holds no data file.
        pick(a, OTHER);
        assertEquals(OTHER, text(a, R.id.set_sync_acc_summary));
        assertEquals(OTHER, pref(R.string.pref_sync_gdrive_account));
        runSync();
        assertTrue(folder(OTHER).isDirectory());
        assertEquals(asList(), local());
    }

    @Test
    public void driveSyncCreatesTheFileAndAWipedInstallGetsAccountsBack() throws Exception {
        Host.pastFirstLaunch(ME);
        AccountSync.addAccount(app, acc("alice", K1));
        AccountSync.addAccount(app, acc("bob", K2));
        runSync();
        assertEquals(asList("alice", "bob"), cloudLabels());
        // A successful sync clears the queue to null, not to an empty array.
        assertNull(AccountDatabase.getSyncOps(app));

        // wiped install: database and settings gone, the Drive app folder kept
        AccountDatabase.getInstance(app).close();
        // The instance was closed first; Host.app then clears its static field so the next use
        // opens a new, empty database.
        app.deleteDatabase("cylocklite_db");
        Host.app();
        // Settings are cleared before pastFirstLaunch, so only the first-launch flag and the sync
        // account are set again.
        prefs().edit().clear().commit();
        Host.pastFirstLaunch(ME);
        MainActivity a = start();
        assertEquals(View.VISIBLE, a.findViewById(R.id.home_empty_view).getVisibility());
        runSync();
        // The wiped install gets both accounts back from the folder, and the open home screen
        // swaps its empty view for a list of 2 and hides the sync bar.
        assertEquals(asList("alice", "bob"), local());
        assertEquals(2, ((RecyclerView) a.findViewById(R.id.home_acc_list)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.home_accounts_view).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.home_syncbar).getVisibility());
    }

    @Test
    public void startWithoutAccountPicksOneWipesAndSyncs() throws Exception {
        // First launch is marked done but no sync account is saved, so starting opens the account
        // picker.
        prefs().edit().putBoolean(app.getString(R.string.pref_isfirstlaunch), false).commit();
        shadowOf(AccountManager.get(app)).addAccount(new android.accounts.Account(ME, "com.google"));
        AccountSync.addAccount(app, acc("old", K1));
        cloud(ExternalData.toJson(app, new ArrayList<>(asList(acc("alice", K2))), true));
        MainActivity a = start();
        pick(a, "ghost@gmail.com"); // not on the device: the picker comes back
        pick(a, ME);
        assertEquals(ME, pref(R.string.pref_sync_gdrive_account));
        // Choosing the account wipes the local accounts and their queued ops before any sync, so
        // the download alone decides the list and the local-only account is gone.
        assertEquals(asList(), local());
        assertNull(AccountDatabase.getSyncOps(app));
        runSync();
        assertEquals(asList("alice"), local());
        assertEquals(asList("alice"), cloudLabels());
    }

    @Test
    public void syncReplaysEachQueuedOpOntoTheDownloadedList() throws Exception {
        Host.pastFirstLaunch(ME);
        AccountDatabase.insertAccount(app, acc("a", K1));
        long b = AccountDatabase.insertAccount(app, acc("b", K2));
        long c = AccountDatabase.insertAccount(app, acc("c", K3));
        // d was added on another device
        cloud(ExternalData.toJson(app, new ArrayList<>(asList(acc("a", K1), acc("b", K2), acc("c", K3), acc("d", K4))), true));
        // Queued in order: add e, rename b to b2, delete c, then the reorder below.
        AccountSync.addAccount(app, acc("e", K5));
        Account2 renamed = AccountDatabase.getAccount(app, b);
        renamed.label = "b2";
        AccountSync.updateAccount(app, renamed);
        AccountSync.deleteAccount(app, c);
        ArrayList<Account2> order = AccountDatabase.getAccounts(app);
        assertEquals(asList("a", "b2", "e"), labels(order));
        // Moving e to sort order 0 and syncing the list queues the reorder as the fourth op.
        order.get(2).sortOrder = 0;
        AccountSync.syncAccounts(app, order);
        assertEquals(4, AccountDatabase.getSyncOps(app).length);
        runSync();
        // Replaying onto the downloaded a, b, c, d: e is added and put first, b renamed, c
        // removed, d kept, giving e, a, b2, d both locally and in the folder.
        assertEquals(asList("e", "a", "b2", "d"), local());
        assertEquals(asList("e", "a", "b2", "d"), cloudLabels());
        assertNull(AccountDatabase.getSyncOps(app));
    }

    @Test
    public void syncErrorsAreBroadcastAndAnUnreadableFileIsRewritten() throws Exception {
        Host.pastFirstLaunch(ME);
        listen("drarano.cylocklite.BROADCAST_GDRIVE_SYNC_ERROR");
        listen("drarano.cylocklite.BROADCAST_GDRIVE_SYNC_COMPLETE");
        AccountSync.addAccount(app, acc("alice", K1));
        // An account not on the device makes the sync fail: only the error broadcast arrives, the
        // running flag is cleared and the queued add stays.
        prefs().edit().putString(app.getString(R.string.pref_sync_gdrive_account), "ghost@gmail.com").commit();
        runSync();
        assertEquals(asList("drarano.cylocklite.BROADCAST_GDRIVE_SYNC_ERROR"), broadcasts);
        assertFalse(prefs().getBoolean(app.getString(R.string.pref_sync_running), true));
        assertEquals(1, AccountDatabase.getSyncOps(app).length);

        prefs().edit().putString(app.getString(R.string.pref_sync_gdrive_account), ME).commit();
        // An unreadable data file; the next sync still completes and writes a readable file
        // holding the queued account.
        cloud("garbage");
        broadcasts.clear();
        // After the delayed request has run, the waiting flag must read false.
        GDriveSyncService.requestDelayedSync(app, 10);
        runSync();
        assertFalse(prefs().getBoolean(app.getString(R.string.pref_sync_waiting), true));
        assertEquals(asList("drarano.cylocklite.BROADCAST_GDRIVE_SYNC_COMPLETE"), broadcasts);
        assertEquals(asList("alice"), cloudLabels());
        assertNull(AccountDatabase.getSyncOps(app));
        assertFalse(prefs().getBoolean(app.getString(R.string.pref_sync_running), true));
    }
}
