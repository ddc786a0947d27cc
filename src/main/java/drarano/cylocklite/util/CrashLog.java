package drarano.cylocklite.util;

import android.util.Log;

/**
 * Error and debug reports. There is no crash-report service here, so they go to the log.
 */
public class CrashLog {

    public static void reportError(String tag, String message) {
        Log.e(tag, message);
    }

    public static void reportException(String tag, Throwable throwable) {
        Log.e(tag, String.valueOf(throwable.getMessage()), throwable);
    }

    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }
}
