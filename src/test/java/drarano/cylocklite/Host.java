package drarano.cylocklite;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;

import com.android.vending.billing.StandInBillingService;

import drarano.cylocklite.account.AccountDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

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

    /** Runs each start of the service that the app asked for, as the host would; returns how many ran. */
    public static int runStarted(Class<? extends IntentService> type) {
        int count = 0;
        for (Intent started; (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (started.getComponent() != null && started.getComponent().getClassName().equals(type.getName())) {
                IntentService service = Robolectric.buildIntentService(type, started).create().get();
                ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, started));
                ShadowLooper.idleMainLooper();
                service.onDestroy();
                count++;
            }
        }
        ShadowLooper.idleMainLooper();
        return count;
    }
}
