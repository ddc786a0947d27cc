package drarano.cylocklite.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import drarano.cylocklite.R;

import java.io.File;

/**
 * App version, purchase state, time unit conversions and the export file's location.
 */
public class AppInfo {

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            CrashLog.reportException("AppInfo", e);
            return null;
        }
    }

    /**
     * The version code, written into the export's and the sync file's metadata.
     */
    public static int getAppVersion(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionCode : 0;
    }

    /**
     * The version name shown on the About page.
     */
    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info != null ? info.versionName : "";
    }

    /**
     * Whether the full version is active, as last stored by the licence check or a purchase.
     */
    public static boolean isPurchased(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.pref_is_fullver), false);
    }

    public static long millisToSeconds(long millis) {
        return millis / 1000L;
    }

    public static long toMillis(long seconds) {
        return seconds * 1000L;
    }

    /**
     * The file the export is written to. It lies in the app's external files folder, so the mail
     * app can read the attachment.
     */
    public static File getExportFile(Context context) {
        return new File(context.getExternalFilesDir(null), "cylock-lite-export.data");
    }
}
