/*
 * Runs a one-off network time check on the service's worker thread and stores the measured clock
 * offset in shared preferences when it is small. start queues an intent with the sync action,
 * onHandleIntent checks that action and calls syncTime, and a failed check leaves any stored
 * offset untouched.
 */
package drarano.cylocklite;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import drarano.cylocklite.e.NetworkTime;

public class TimeSyncService extends IntentService {
    public TimeSyncService() {
        super("TimeSyncService");
    }

    private void syncTime() {
        final NetworkTime ntp = new NetworkTime();
        try {
            long timedelta = ntp.getOffset();
            // Only offsets strictly between -1000 and 1000 are stored: 999 is saved, while 1000 or
            // -1500 leaves the previous value in place.
            if (timedelta > -1000 && timedelta < 1000) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                // commit writes synchronously, which is acceptable here because onHandleIntent
                // runs off the main thread.
                sp.edit().putLong(getString(R.string.pref_timesync_delta), timedelta).commit();
                Log.d("TimeSyncService", "Updated timeDelta to pref. New value: " + String.valueOf(timedelta));
            }
        } catch (NetworkTime.TimeSyncException e) {
            Log.e("TimeSyncService", "Unable to compute valid time delta with internet time");
        }
    }

    public static void start(final Context ctx) {
        Intent syncTIntent = new Intent(ctx, TimeSyncService.class);
        // This action must match the one checked in onHandleIntent; any other action is ignored.
        syncTIntent.setAction("drarano.cylocklite.action.SYNC_TIME");
        ctx.startService(syncTIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("drarano.cylocklite.action.SYNC_TIME".equals(action)) {
                syncTime();
            }
        }
    }
}
