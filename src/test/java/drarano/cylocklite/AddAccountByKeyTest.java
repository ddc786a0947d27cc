/*
 * Drives the add-by-key flow end to end under Robolectric. It opens the add screen from the main
 * menu, types a key and a name, and checks the error text for empty and malformed input. It then
 * checks the stored record and feeds the result back to the main screen, which must list the label
 * with the current code in "123 456" form. A second add with the same key must be refused as a
 * duplicate of "alice". The helpers idle the main looper after each click so that posted work has
 * run before anything is read.
 */
package drarano.cylocklite;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import drarano.cylocklite.account.Account2;
import drarano.cylocklite.account.AccountDatabase;
import drarano.cylocklite.f.TotpProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddAccountByKeyTest {
    static void idle() {
        // Advances the paused main looper's clock by 400 ms, so every task posted or delayed
        // within that window runs before the caller goes on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Text is set before the click and the looper is idled after it, so the handler reads the new
     * text and its posted UI changes are visible to the following assertions.
     */
    static void type(Activity a, int field, String s, int button) {
        ((EditText) a.findViewById(field)).setText(s);
        a.findViewById(button).performClick();
        idle();
    }

    /**
     * The returned intent is kept so it can later be handed back to MainActivity with a result, as
     * the system would do when the add screen finishes.
     */
    static ShadowActivity.IntentForResult openAdd(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_addacc);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AddAccountActivity.class.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    static AddAccountActivity build(ShadowActivity.IntentForResult started) {
        // Building from the captured intent passes its extras to the add screen; the first step
        // must show the key input.
        AddAccountActivity add = Robolectric.buildActivity(AddAccountActivity.class, started.intent).setup().get();
        idle();
        assertTrue(add.findViewById(R.id.reg1_seedinput).isShown());
        return add;
    }

    @Test
    public void addAccountByTypingItsKey() throws Exception {
        Context app = Host.app();
        Host.bindStore();
        Host.pastFirstLaunch("me@gmail.com");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // a stored time correction puts the clock 5 s into a 30 s step, as the time service may
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong(app.getString(R.string.pref_timesync_delta),
                5000 - System.currentTimeMillis() % 30000).commit();
        // The delta makes (now + delta) % 30000 come out at 5000; e.g. now % 30000 = 12000 gives a
        // delta of -7000. The code computed below and the one the row shows then fall in the same
        // 30 s step unless more than about 25 s pass.
        idle();
        ShadowActivity.IntentForResult started = openAdd(main);
        AddAccountActivity add = build(started);

        // The empty key and the key "89!?" each get their own message and keep the screen on the
        // key step.
        type(add, R.id.reg1_seedinput, "", R.id.reg1_btn_next);
        assertEquals(app.getString(R.string.addacc_emptyseed), text(add, R.id.reg1_err_msg));
        type(add, R.id.reg1_seedinput, "89!?", R.id.reg1_btn_next);
        assertEquals(app.getString(R.string.addacc_invalidseed), text(add, R.id.reg1_err_msg));
        assertEquals(View.VISIBLE, add.findViewById(R.id.reg1_err_msg).getVisibility());
        // Lower case with spaces is accepted: the record below holds "JBFHX9CSUMMI2IFV", so the
        // input is upper-cased and stripped of spaces before it is stored.
        type(add, R.id.reg1_seedinput, "jbsw y3dp ehpk 3pxp", R.id.reg1_btn_next);
        assertEquals(View.GONE, add.findViewById(R.id.reg1_err_msg).getVisibility());
        assertTrue(add.findViewById(R.id.addacc_nameEdit).isShown());

        // An empty name shows an error and leaves the activity open; only a non-empty name
        // finishes it with RESULT_OK.
        type(add, R.id.addacc_nameEdit, "", R.id.addacc_btn_done);
        assertEquals(app.getString(R.string.addacc_empty_uname), text(add, R.id.addacc_errmsg));
        assertFalse(add.isFinishing());
        type(add, R.id.addacc_nameEdit, "alice", R.id.addacc_btn_done);
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        ArrayList<Account2> stored = AccountDatabase.getAccounts(app);
        assertEquals(1, stored.size());
        assertEquals("alice", stored.get(0).label);
        assertEquals("JBFHX9CSUMMI2IFV", stored.get(0).getSecret());

        // Handing RESULT_OK back to MainActivity is what makes it reload the list before the row
        // is read.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        idle();
        View row = ((RecyclerView) main.findViewById(R.id.home_acc_list)).findViewHolderForAdapterPosition(0).itemView;
        String code = new TotpProvider(app).generateCode("JBFHX9CSUMMI2IFV");
        assertEquals("alice", ((TextView) row.findViewById(R.id.acc_username)).getText().toString());
        // The displayed code is the six digits split after the third, e.g. "492039" becomes "492
        // 039".
        assertEquals(code.substring(0, 3) + " " + code.substring(3), ((TextView) row.findViewById(R.id.acc_otp)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.acc_otp)).getText().toString().matches("\\d{3} \\d{3}"));

        AddAccountActivity again = build(openAdd(main));
        // The key is already in its stored form here, so the match against the existing record is
        // exact; the error names that record's label, and closing it finishes the screen without
        // adding a second account.
        type(again, R.id.reg1_seedinput, "JBFHX9CSUMMI2IFV", R.id.reg1_btn_next);
        assertTrue(again.findViewById(R.id.reg_err_text).isShown());
        assertEquals(String.format(app.getString(R.string.addacc_duplicate_acc), "alice"), text(again, R.id.reg_err_text));
        again.findViewById(R.id.reg_err_btn_close).performClick();
        assertTrue(again.isFinishing());
        assertEquals(1, AccountDatabase.getAccounts(app).size());
    }
}
