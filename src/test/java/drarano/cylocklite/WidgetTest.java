/*
 * Tests the home-screen widget and its configuration screen under Robolectric. setUp inserts four
 * accounts labelled user0 to user3, with provider ids 30 to 33 and one secret each from KEYS. Each
 * test flags accounts for the widget and then checks the rows, the reveal of a code and its hiding
 * by alarm, copying to the clipboard, the config activity's result, and the limit of three chosen
 * accounts. A dynamic proxy stands in for the widget service so that partial widget updates reach
 * the views the tests inspect.
 */
package drarano.cylocklite;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import drarano.cylocklite.account.Account2;
import drarano.cylocklite.account.AccountDatabase;
import drarano.cylocklite.f.TotpProvider;
import drarano.cylocklite.ui2.WidgetAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    /**
     * Index i holds the secret of account "user" + i; the code check below relies on KEYS[2]
     * belonging to user2.
     */
    static final String[] KEYS = {"JBSWY3DPEHPK3PXP", "GEZDGNBVGY3TQOJQ", "MFRGGZDFMZTWQ2LK", "KRSXG5CTMVRXEZLU"};
    Context app;
    AppWidgetManager manager;
    ShadowAppWidgetManager widgets;
    /**
     * Database row ids returned by insertAccount, indexed like KEYS.
     */
    long[] ids = new long[4];

    @Before
    public void setUp() throws Exception {
        app = Host.app();
        manager = AppWidgetManager.getInstance(app);
        widgets = shadowOf(manager);
        // The host's side of partiallyUpdateAppWidget, which Robolectric lacks: apply to the shown view.
        Class<?> service = Class.forName("com.android.internal.appwidget.IAppWidgetService");
        // Swaps the manager's private service field for a proxy. Only partiallyUpdateAppWidgetIds
        // is acted on, and every other service call returns null.
        ReflectionHelpers.setField(manager, "mService", Proxy.newProxyInstance(service.getClassLoader(),
                new Class<?>[]{service}, (proxy, method, args) -> {
                    if (method.getName().equals("partiallyUpdateAppWidgetIds")) {
                        // args[1] holds the widget ids and args[2] the RemoteViews. Reapplying
                        // them onto the view Robolectric keeps makes partial updates visible
                        // through getViewFor.
                        for (int id : (int[]) args[1]) ((RemoteViews) args[2]).reapply(app, widgets.getViewFor(id));
                    }
                    return null;
                }));
        for (int i = 0; i < 4; i++) {
            Account2 acc = new Account2(app);
            acc.label = "user" + i;
            // Provider id 30 + i picks the row icon, so user2 gets prov_32, as the first test
            // asserts.
            acc.providerId = 30 + i;
            acc.setSecret(KEYS[i]);
            ids[i] = AccountDatabase.insertAccount(app, acc);
        }
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Idling the main looper lets the work posted by the click run before the caller asserts.
     */
    static void click(View root, int id) {
        root.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void widgetShowsAccountsRevealsACodeFor15sAndCopiesIt() throws Exception {
        // With rows 0 and 2 flagged, widget row 0 shows user0 and row 1 shows user2; the third row
        // stays hidden because only two accounts are chosen.
        AccountDatabase.setWidgetFlag(app, ids[0], true);
        AccountDatabase.setWidgetFlag(app, ids[2], true);
        int widget = widgets.createWidget(CyAuthWidgetProvider.class, R.layout.widget_layout);
        View view = widgets.getViewFor(widget);
        assertEquals("user0", text(view, R.id.wid_name0));
        assertEquals("user2", text(view, R.id.wid_name1));
        assertFalse(shown(view, R.id.wid_account2));
        ImageView icon = view.findViewById(R.id.wid_icon1);
        assertEquals(R.drawable.prov_32, shadowOf(((BitmapDrawable) icon.getDrawable()).getBitmap()).getCreatedFromResId());
        assertTrue(shown(view, R.id.wid_showotp1) && !shown(view, R.id.wid_otp1));

        while (System.currentTimeMillis() % 30000 > 29000) Thread.sleep(100);
        // Revealing row 1 must produce the same code the test computes next, so the wait above
        // keeps both inside one 30-second step.
        click(view, R.id.wid_showotp1);
        String code = new TotpProvider(app).generateCode(KEYS[2]);
        assertEquals(code, text(view, R.id.wid_otp1));
        assertTrue(shown(view, R.id.wid_otp1) && shown(view, R.id.wid_btn_copy1) && !shown(view, R.id.wid_showotp1));
        // The reveal touches only its own row; row 0 still shows its reveal button and no code.
        assertTrue(shown(view, R.id.wid_showotp0) && !shown(view, R.id.wid_otp0));

        click(view, R.id.wid_btn_copy1);
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The reveal scheduled a hide alarm about 15 s ahead; the assert allows 1000 ms either
        // way.
        ShadowAlarmManager.ScheduledAlarm hide = alarms.peekNextScheduledAlarm();
        assertEquals(15000, hide.triggerAtTime - SystemClock.elapsedRealtime(), 1000);
        alarms.fireAlarm(hide);
        ShadowLooper.idleMainLooper();
        // The view is fetched again after the alarm's update before its rows are checked.
        view = widgets.getViewFor(widget);
        assertTrue(shown(view, R.id.wid_showotp1) && !shown(view, R.id.wid_otp1));
    }

    /**
     * Opens the config activity with the given intent, toggles the switch in the given adapter row
     * and presses Done. It returns the activity so callers can inspect its result.
     */
    WidgetConfigActivity switchRowAndDone(Intent start, int row) {
        WidgetConfigActivity config = Robolectric.buildActivity(WidgetConfigActivity.class, start).setup().get();
        RecyclerView list = config.findViewById(R.id.widconf_acc_list);
        click(list.findViewHolderForAdapterPosition(row).itemView, R.id.wid_item_switch);
        click(config.getWindow().getDecorView(), R.id.widconf_btn_done);
        return config;
    }

    @Test
    public void widgetConfigStoresChosenAccountsUpdatesWidgetAndReturnsItsId() {
        AccountDatabase.setWidgetFlag(app, ids[0], true);
        AccountDatabase.setWidgetFlag(app, ids[2], true);
        int widget = widgets.createWidget(CyAuthWidgetProvider.class, R.layout.widget_layout);
        assertFalse(shown(widgets.getViewFor(widget), R.id.wid_account2));
        // The widget's configure step: Done updates the widget at once and returns its id.
        WidgetConfigActivity config = switchRowAndDone(
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget), 1);
        // Switching on row 1 (user1) gives three chosen accounts; the widget lists them in row
        // order, so row 1 now shows user1 and the third row appears.
        assertEquals(3, AccountDatabase.getWidgetAccounts(app).size());
        assertEquals("user1", text(widgets.getViewFor(widget), R.id.wid_name1));
        assertTrue(shown(widgets.getViewFor(widget), R.id.wid_account2));
        assertTrue(config.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(config).getResultCode());
        assertEquals(widget, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        // Settings -> widget content: the widget's next update shows the choice, a row hidden once too.
        switchRowAndDone(new Intent(), 1);
        // Without a widget id, Done only stores the choice; clicking a row triggers the widget's
        // next update, which hides the third row after user1 is switched off.
        click(widgets.getViewFor(widget), R.id.wid_showotp0);
        assertFalse(shown(widgets.getViewFor(widget), R.id.wid_account2));
        // Toggling the same row again switches user1 back on, and the next update shows three
        // rows.
        switchRowAndDone(new Intent(), 1);
        click(widgets.getViewFor(widget), R.id.wid_showotp0);
        assertTrue(shown(widgets.getViewFor(widget), R.id.wid_account2));
    }

    @Test
    public void widgetAdapterAllowsAtMostThreeSwitchesOn() {
        // Three accounts are already chosen, which is the limit.
        for (int i = 0; i < 3; i++) AccountDatabase.setWidgetFlag(app, ids[i], true);
        WidgetConfigActivity config = Robolectric.buildActivity(WidgetConfigActivity.class).setup().get();
        RecyclerView list = config.findViewById(R.id.widconf_acc_list);
        list.setAdapter(new WidgetAdapter(AccountDatabase.getAccountSummaries(app)));
        ShadowLooper.idleMainLooper();
        // Measuring and laying out over a 2000 px height makes the RecyclerView bind holders for
        // all four rows, so findViewHolderForAdapterPosition(3) is not null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        View fourth = list.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.wid_item_switch);
        // A fourth switch turned on at the limit is refused: it returns to off and the count stays
        // at three.
        click(fourth, R.id.wid_item_switch);
        assertFalse(((android.widget.Switch) fourth).isChecked());
        assertEquals(3, AccountDatabase.getWidgetAccounts(app).size());
        // Switching row 0 off frees a slot, so the fourth switch is then accepted and user3
        // becomes the last of the three widget accounts.
        click(list.findViewHolderForAdapterPosition(0).itemView, R.id.wid_item_switch);
        click(fourth, R.id.wid_item_switch);
        assertTrue(((android.widget.Switch) fourth).isChecked());
        assertEquals("user3", AccountDatabase.getWidgetAccounts(app).get(2).label);
        assertEquals(3, AccountDatabase.getWidgetAccounts(app).size());
    }
}
