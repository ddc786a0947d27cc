package drarano.cylocklite;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;

import com.android.vending.billing.StandInBillingService;

import drarano.cylocklite.account.AccountDatabase;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** Plays the host's part for the start and the tests: the Play Store and the Google account. */
public class Host {
    /** A fresh install: the singletons of the database, FileProvider's roots and local broadcasts forget the last test. */
    public static Context app() {
        AccountDatabase db = ReflectionHelpers.getStaticField(AccountDatabase.class, "instance");
        if (db != null) {
            db.close();
        }
        ReflectionHelpers.setStaticField(AccountDatabase.class, "instance", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        return RuntimeEnvironment.getApplication();
    }

    /** Binds a new billing stand-in to the Play Store's bind intent, as the Play Store would. */
    public static StandInBillingService bindStore() {
        return bindStore(new StandInBillingService());
    }

    public static <T extends StandInBillingService> T bindStore(T store) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        return store;
    }

    /** The tutorial done and a "com.google" account chosen for sync, as after the first launch. */
    public static void pastFirstLaunch(String googleAccount) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(AccountManager.get(app)).addAccount(new Account(googleAccount, "com.google"));
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.pref_isfirstlaunch), false)
                .putString(app.getString(R.string.pref_sync_gdrive_account), googleAccount).commit();
    }
}
