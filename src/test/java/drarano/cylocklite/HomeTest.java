/*
 * Checks the home screen's account list under Robolectric. It covers the first-launch tutorial,
 * the empty view, codes refreshing with each 30 s step and the countdown bar, copying codes and
 * revealing hidden ones, and drag reordering with its sync queue and delayed sync. It also checks
 * the free limit of three accounts, beyond which rows offer Buy, until a licence broadcast unlocks
 * them. Accounts go straight into AccountDatabase, and the screen learns of changes only from the
 * local broadcasts it listens for. The time-sync delta in preferences sets the clock the codes and
 * bar are computed from.
 */
package drarano.cylocklite;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import drarano.cylocklite.account.Account2;
import drarano.cylocklite.account.AccountDatabase;
import drarano.cylocklite.account.AccountRecord;
import drarano.cylocklite.f.TotpProvider;
import drarano.cylocklite.ui2.ReorderCallback;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Four distinct secrets; add() gives the key at index i the label "user" + i.
     */
    static final String[] KEYS = {"JBSWY3DPEHPK3PXP", "GEZDGNBVGY3TQOJQ", "MFRGGZDFMZTWQ2LK", "KRSXG5CTMVRXEZLU"};
    Context app;

    @Before
    public void setUp() {
        app = Host.app();
        Host.bindStore();
    }

    SharedPreferences.Editor pref() {
        return PreferenceManager.getDefaultSharedPreferences(app).edit();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * The delta is written after setup; the 400 ms idle lets the screen's scheduled updates run
     * with it, as the code assertions require.
     */
    MainActivity home() {
        Host.pastFirstLaunch("me@gmail.com");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // a stored time correction puts the clock 5 s into a 30 s step, as the time service may
        pref().putLong(app.getString(R.string.pref_timesync_delta), 5000 - System.currentTimeMillis() % 30000).commit();
        idle(400);
        return a;
    }

    /**
     * Inserts the accounts from index from up to, but not including, to. The screen is not told;
     * callers either add before home() or send dbUpdated.
     */
    void add(int from, int to) {
        for (int i = from; i < to; i++) {
            Account2 acc = new Account2(app);
            acc.label = "user" + i;
            acc.setSecret(KEYS[i]);
            AccountDatabase.insertAccount(app, acc);
        }
    }

    static void dbUpdated(Activity a) {
        // This broadcast makes the home screen reload its accounts; idle(0) lets the receiver run.
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("drarano.cylocklite.BROADCAST_APPDB_UPDATED"));
        idle(0);
    }

    /** The licence check found a subscription and told Home. */
    void fullVersion(Activity a) {
        // The flag is committed before the broadcast, so the receiver already sees the full
        // version when it reloads.
        pref().putBoolean(app.getString(R.string.pref_is_fullver), true).commit();
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("drarano.cylocklite.BROADCAST_LICENSE_CHANGED"));
        idle(0);
    }

    static RecyclerView list(Activity a) {
        return a.findViewById(R.id.home_acc_list);
    }

    static View row(Activity a, int pos, int id) {
        // Throws a NullPointerException when the position has no bound view holder, e.g. a row not
        // yet laid out.
        return list(a).findViewHolderForAdapterPosition(pos).itemView.findViewById(id);
    }

    static String text(Activity a, int pos, int id) {
        return ((TextView) row(a, pos, id)).getText().toString();
    }

    /**
     * Builds the expected row text from the same provider and clock, split after the third digit.
     */
    String code(int i) throws Exception {
        String c = new TotpProvider(app).generateCode(KEYS[i]);
        return c.substring(0, 3) + " " + c.substring(3);
    }

    static void touch(View v, long down, int action, float x, float y) {
        // Every event carries the gesture's down time, so the view treats DOWN, MOVE and UP as one
        // gesture.
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    /** Long-presses row from, moves it past row to and lets go, as a finger would. */
    static void drag(Activity a, int from, int to) {
        RecyclerView rv = list(a);
        View src = rv.findViewHolderForAdapterPosition(from).itemView;
        View dst = rv.findViewHolderForAdapterPosition(to).itemView;
        long down = SystemClock.uptimeMillis();
        // The press lands a quarter of the way across the row, at its vertical middle.
        float x = src.getWidth() / 4f, y = src.getTop() + src.getHeight() / 2f;
        touch(rv, down, MotionEvent.ACTION_DOWN, x, y);
        // Holding for 1000 ms past the DOWN exceeds the long-press timeout, so the drag has begun
        // before any move.
        idle(1000);
        // Moving 1.6 times the gap between the rows' tops carries the row past the target. For 100
        // px rows, from 0 to 1 gives y = 50 and ty = 50 + 100 * 1.6 = 210; when from equals to, ty
        // equals y, and only the 2 px move happens.
        float ty = y + (dst.getTop() - src.getTop()) * 1.6f;
        touch(rv, down, MotionEvent.ACTION_MOVE, x, y + 2);
        touch(rv, down, MotionEvent.ACTION_MOVE, x, ty);
        idle(50);
        touch(rv, down, MotionEvent.ACTION_UP, x, ty);
        idle(1000);
    }

    /**
     * Labels in the order AccountDatabase.getAccounts returns them, which is the stored order.
     */
    ArrayList<String> stored() {
        ArrayList<String> labels = new ArrayList<>();
        for (Account2 acc : AccountDatabase.getAccounts(app)) labels.add(acc.label);
        return labels;
    }

    @Test
    public void firstLaunchTutorial() {
        // Without pastFirstLaunch, MainActivity starts the tutorial first.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
        TutorialActivity t = Robolectric.buildActivity(TutorialActivity.class, next).setup().get();
        ViewPager pager = t.findViewById(R.id.viewpager);
        TextView skip = t.findViewById(R.id.tut_skip);
        ImageView indicator = t.findViewById(R.id.tut_page_indicator);
        int[] dots = {R.drawable.pg_indicator_1, R.drawable.pg_indicator_2, R.drawable.pg_indicator_3, R.drawable.pg_indicator_4};
        assertEquals(4, pager.getAdapter().getCount());
        for (int p = 0; p < 4; p++) {
            // On each of the four pages the indicator shows that page's drawable, and the skip
            // label reads "Proceed" only on the last.
            pager.setCurrentItem(p);
            idle(500);
            assertEquals(dots[p], shadowOf(indicator.getDrawable()).getCreatedFromResId());
            assertEquals(p == 3 ? "Proceed" : "Skip", skip.getText().toString());
        }
        // Going back from the last page turns the label into "Skip" again.
        pager.setCurrentItem(2);
        idle(500);
        assertEquals("Skip", skip.getText().toString());
        // Skipping finishes the tutorial and stores the first-launch flag as false.
        skip.performClick();
        assertTrue(t.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.pref_isfirstlaunch), true));
    }

    @Test
    public void codeListShowsAccountsInOrderWithCodesEachStep() throws Exception {
        MainActivity a = home();
        assertEquals(View.VISIBLE, a.findViewById(R.id.home_empty_view).getVisibility());
        assertEquals(app.getString(R.string.home_empty_text), ((TextView) a.findViewById(R.id.home_empty_text)).getText().toString());
        add(0, 2);
        dbUpdated(a);
        assertEquals(View.GONE, a.findViewById(R.id.home_empty_view).getVisibility());
        assertEquals(2, list(a).getAdapter().getItemCount());
        String first = text(a, 0, R.id.acc_otp);
        for (int i = 0; i < 2; i++) {
            assertEquals("user" + i, text(a, i, R.id.acc_username));
            assertEquals(code(i), text(a, i, R.id.acc_otp));
        }
        long delta = PreferenceManager.getDefaultSharedPreferences(app).getLong(app.getString(R.string.pref_timesync_delta), 0);
        idle(200);
        // Milliseconds left in the current step on the corrected clock; the bar must be within 40
        // of left / 30, i.e. 1000 at a step's start falling to 0. E.g. 24800 ms left expects about
        // 826.7.
        long left = 30000 - (System.currentTimeMillis() + delta) % 30000;
        int bar = ((ProgressBar) a.findViewById(R.id.home_countbar)).getProgress();
        assertEquals(left / 30.0, bar, 40);
        // one 30 s step later
        pref().putLong(app.getString(R.string.pref_timesync_delta), delta + 30000).commit();
        // After the next refresh, row 0 must match a code computed now and differ from the first
        // one.
        idle(400);
        assertEquals(code(0), text(a, 0, R.id.acc_otp));
        assertNotEquals(first, text(a, 0, R.id.acc_otp));
        assertTrue(text(a, 1, R.id.acc_otp).matches("\\d{3} \\d{3}"));
    }

    @Test
    public void dragRowStoresOrderQueuesReorderAndDelayedSync() {
        add(0, 3);
        MainActivity a = home();
        while (shadowOf(a.getApplication()).getNextStartedService() != null) ;
        drag(a, 0, 1);
        assertEquals("[user1, user0, user2]", stored().toString());
        AccountRecord[] ops = AccountDatabase.getSyncOps(app);
        // The newest queued sync op must carry opType 4.
        assertEquals(4, ops[ops.length - 1].opType);
        Intent sync = shadowOf(a.getApplication()).getNextStartedService();
        assertEquals(GDriveSyncService.class.getName(), sync.getComponent().getClassName());
        // The drag starts GDriveSyncService with DELAY_SYNC_MS set to 5000.
        assertEquals(5000L, sync.getLongExtra("DELAY_SYNC_MS", 0));
    }

    @Test
    public void copyCodeAndRevealHiddenCodes() throws Exception {
        add(0, 2);
        MainActivity a = home();
        assertTrue(row(a, 0, R.id.acc_otp).performLongClick());
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard gets the six digits without the space, and a toast confirms the copy.
        assertEquals(code(0).replace(" ", ""), clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("OTP Copied", ShadowToast.getTextOfLatestToast());

        a.findViewById(R.id.action_bnav_settings).performClick();
        idle(0);
        // Toggling the switch on the settings tab and returning home re-renders the rows with
        // hidden codes: chevron shown, code text filled in, and the upper layer as wide as the
        // list.
        a.findViewById(R.id.set_hideotp_switch).performClick();
        a.findViewById(R.id.action_bnav_home).performClick();
        idle(300);
        for (int i = 0; i < 2; i++) {
            assertEquals(View.GONE, row(a, i, R.id.acc_otp).getVisibility());
            assertEquals(View.VISIBLE, row(a, i, R.id.acc_chevron).getVisibility());
            assertEquals(code(i), text(a, i, R.id.acc_otp_hidden));
            assertEquals(list(a).getWidth(), row(a, i, R.id.acc_upperlayer).getWidth());
        }
        // Row 0 is opened with its chevron and row 1 by a swipe to the left from x 250 to 50; both
        // must end with the code fully visible.
        row(a, 0, R.id.acc_chevron).performClick();
        idle(500);
        View upper = row(a, 1, R.id.acc_upperlayer);
        long down = SystemClock.uptimeMillis();
        touch(upper, down, MotionEvent.ACTION_DOWN, 250, 30);
        idle(10);
        touch(upper, down, MotionEvent.ACTION_MOVE, 150, 30);
        idle(10);
        touch(upper, down, MotionEvent.ACTION_UP, 50, 30);
        idle(500);
        for (int i = 0; i < 2; i++) {
            // The revealed code lies wholly inside the row, right of the upper layer's edge.
            View item = list(a).findViewHolderForAdapterPosition(i).itemView, code = row(a, i, R.id.acc_otp_hidden);
            int[] at = new int[2], rowAt = new int[2];
            code.getLocationInWindow(at);
            item.getLocationInWindow(rowAt);
            // The code starts at or right of where the narrowed upper layer ends, and ends inside
            // the row.
            assertTrue(at[0] >= rowAt[0] + row(a, i, R.id.acc_upperlayer).getWidth());
            assertTrue(at[0] + code.getWidth() <= rowAt[0] + item.getWidth());
        }
        assertTrue(row(a, 0, R.id.acc_otp_hidden).performLongClick());
        assertEquals(code(0).replace(" ", ""), clip.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void freeLimitsBuyRowsDragAndWidgetChoice() throws Exception {
        add(0, 4);
        MainActivity a = home();
        // With four accounts on the free version, only the first three rows show codes; the fourth
        // hides its code and shows a Buy button.
        for (int i = 0; i < 3; i++) assertEquals(code(i), text(a, i, R.id.acc_otp));
        assertEquals(View.GONE, row(a, 3, R.id.acc_otp).getVisibility());
        assertEquals(View.VISIBLE, row(a, 3, R.id.acc_buy1).getVisibility());
        // Dragging is off with more than three accounts, so the stored order does not change.
        drag(a, 0, 1);
        assertEquals("[user0, user1, user2, user3]", stored().toString());
        row(a, 3, R.id.acc_buy1).performClick();
        idle(0);
        // Buy switches to the fragment tagged "home_about".
        assertTrue(a.getFragmentManager().findFragmentByTag("home_about").isVisible());
        a.findViewById(R.id.action_bnav_settings).performClick();
        idle(0);
        a.findViewById(R.id.set_layout_widget).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        Activity w = Robolectric.buildActivity(WidgetConfigActivity.class, next).setup().get();
        // The widget configuration offers only the three accounts the free version shows.
        assertEquals(3, ((RecyclerView) w.findViewById(R.id.widconf_acc_list)).getAdapter().getItemCount());
    }

    @Test
    public void adapterHiddenBuyRowRevealsBuyAndPremiumShowsCode() throws Exception {
        add(0, 4);
        pref().putBoolean(app.getString(R.string.pref_hideotp), true).commit();
        MainActivity a = home();
        // With codes hidden, the fourth row shows buy2 in place of the hidden code.
        assertEquals(View.GONE, row(a, 3, R.id.acc_otp_hidden).getVisibility());
        assertEquals(View.VISIBLE, row(a, 3, R.id.acc_buy2).getVisibility());
        row(a, 3, R.id.acc_chevron).performClick();
        idle(500);
        // Opening the row narrows the upper layer by exactly buy2's width; clicking the chevron
        // again restores the full width.
        assertEquals(list(a).getWidth() - row(a, 3, R.id.acc_buy2).getWidth(),
                row(a, 3, R.id.acc_upperlayer).getWidth());
        row(a, 3, R.id.acc_chevron).performClick();
        idle(500);
        assertEquals(list(a).getWidth(), row(a, 3, R.id.acc_upperlayer).getWidth());

        // After the licence broadcast, row 3 shows its code and buy2 is gone.
        fullVersion(a);
        assertEquals(code(3), text(a, 3, R.id.acc_otp_hidden));
        assertEquals(View.VISIBLE, row(a, 3, R.id.acc_otp_hidden).getVisibility());
        assertEquals(View.GONE, row(a, 3, R.id.acc_buy2).getVisibility());
    }

    @Test
    public void dragAllowedOnlyWithThreeAccountsOrFullVersion() throws Exception {
        add(0, 3);
        MainActivity a = home();
        Object home = a.getFragmentManager().findFragmentByTag("home_fragment");
        // The fragment's private reorderCallback field is read by reflection to ask whether
        // long-press drag is on.
        ReorderCallback cb = ReflectionHelpers.getField(home, "reorderCallback");
        assertTrue(cb.isLongPressDragEnabled());
        add(3, 4);
        dbUpdated(a);
        // A fourth account turns drag off, and the full version turns it back on.
        assertFalse(cb.isLongPressDragEnabled());
        fullVersion(a);
        assertTrue(cb.isLongPressDragEnabled());
        assertEquals(code(3), text(a, 3, R.id.acc_otp));
        // a press and release with no move queues no reorder
        AccountDatabase.deleteAllSyncOps(app);
        drag(a, 0, 0);
        assertNull(AccountDatabase.getSyncOps(app));
    }

    @Test
    public void homeShowsEmptyTextAfterLastAccountGoes() {
        add(0, 1);
        MainActivity a = home();
        assertEquals(View.VISIBLE, a.findViewById(R.id.home_accounts_view).getVisibility());
        // Removing every account and broadcasting hides the list and brings the empty view back
        // with its text.
        AccountDatabase.deleteAllAccounts(app);
        dbUpdated(a);
        assertEquals(View.GONE, a.findViewById(R.id.home_accounts_view).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.home_empty_view).getVisibility());
        assertEquals(app.getString(R.string.home_empty_text), ((TextView) a.findViewById(R.id.home_empty_text)).getText().toString());
    }
}
