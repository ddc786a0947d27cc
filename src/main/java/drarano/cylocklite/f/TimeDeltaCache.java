/*
 * Applies a millisecond correction, kept in default shared preferences under a key from string
 * resources, to the device clock. The value is loaded into a field on first read and cleared when
 * the listener sees that key change, so the next read reloads it. A lock guards the field between
 * readers and the listener.
 */
package drarano.cylocklite.f;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import drarano.cylocklite.R;

public class TimeDeltaCache implements SharedPreferences.OnSharedPreferenceChangeListener {
    private final SharedPreferences prefs;
    private final Object lock = new Object();
    private String deltaKey;
    private Long cachedDelta;

    public TimeDeltaCache(Context context) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.prefs.registerOnSharedPreferenceChangeListener(this);
        this.deltaKey = context.getString(R.string.pref_timesync_delta);
    }

    public long getCorrectedTime() {
        // Example: a device time of 1000000 and a delta of -1500 give 998500.
        return System.currentTimeMillis() + getTimeDelta();
    }

    /**
     * Gets the currently saved time delta.
     *
     * @return Time correction delta to be applied to the device's current time
     */
    public long getTimeDelta() {
        synchronized (lock) {
            if (cachedDelta == null) {
                try {
                    // A missing key yields 0, so the device time is used unchanged.
                    cachedDelta = prefs.getLong(deltaKey, 0);
                } catch (final ClassCastException e) {
                    // if the key happens to be non long we return 0 - no time delta.
                    cachedDelta = 0L;
                }
            }
            return cachedDelta;
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals(deltaKey)) {
            synchronized (lock) {
                // Only the cache is cleared here; reloading waits for the next getTimeDelta call.
                cachedDelta = null;
            }
            Log.d("TotpClock", "Detected timeDelta changed. Invalidating cache");
        }


    }
}
