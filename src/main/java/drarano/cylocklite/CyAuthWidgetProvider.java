/*
 * Drives a home-screen widget that lists up to three accounts, each with a name, an optional icon,
 * a "Show OTP" button and a copy button. Every button click comes back to onReceive as a broadcast
 * whose action names the slot. Showing generates one code, rebuilds the whole layout with only
 * that slot's code visible, and schedules an alarm for 15 seconds later. That alarm, like a system
 * onUpdate, rebuilds the layout with every code hidden again. Copying generates a fresh code for
 * the slot and puts it on the clipboard.
 */
package drarano.cylocklite;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import drarano.cylocklite.account.Account2;
import drarano.cylocklite.account.AccountDatabase;
import drarano.cylocklite.account.ProviderIcons;
import drarano.cylocklite.f.TotpException;
import drarano.cylocklite.f.TotpProvider;

import java.util.ArrayList;

public class CyAuthWidgetProvider extends AppWidgetProvider {
    /**
     * These are parallel view-id tables indexed by slot 0 to 2. buildViews uses entry i of every
     * table for the same slot, so each table must keep three entries in the same slot order.
     */
    public static final int[] accountIds = new int[] {R.id.wid_account0, R.id.wid_account1, R.id.wid_account2};
    public static final int[] iconIds = new int[] {R.id.wid_icon0, R.id.wid_icon1, R.id.wid_icon2};
    public static final int[] nameIds = new int[]{R.id.wid_name0, R.id.wid_name1, R.id.wid_name2};
    public static final int[] otpIds = new int[] {R.id.wid_otp0, R.id.wid_otp1, R.id.wid_otp2};
    public static final int[] showOtpIds = new int[]{R.id.wid_showotp0, R.id.wid_showotp1, R.id.wid_showotp2};
    public static final int[] dividerIds = new int[]{R.id.wid_divider0, R.id.wid_divider1, R.id.wid_divider2};
    public static final int[] copyButtonIds = new int[]{R.id.wid_btn_copy0, R.id.wid_btn_copy1, R.id.wid_btn_copy2};

    /**
     * This is how long a revealed code stays visible: 15 * 1000 = 15000 ms after a show click, the
     * alarm from scheduleRefresh rehides all codes.
     */
    final long refreshIntervalMs = 15 * 1000; //milliseconds

    public CyAuthWidgetProvider() {
    }

    /**
     * scheduleRefresh and onDisabled both build this broadcast through this one method, with the
     * same action, class and request code. onReceive recognises the alarm by its action.
     */
    public static PendingIntent createAlarmIntent(Context context) {
        Intent intent = new Intent("drarano.cylocklite.alarmwake");
        intent.setClass(context, CyAuthWidgetProvider.class);
        return PendingIntent.getBroadcast(context, 6789, intent, PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * Each slot gets its own action string. Because the action is part of an Intent's identity,
     * the three PendingIntents stay distinct even though they share request code 6790, and
     * FLAG_UPDATE_CURRENT lets each be reused on every rebuild. Any idx other than 0 or 1 maps to
     * slot 2.
     */
    public static PendingIntent copyOtpIntent(Context context, int idx) {
        Intent intent;
        if (idx == 0) {
            intent = new Intent("drarano.cylocklite.widget.copyotp0");
        } else if (idx == 1) {
            intent = new Intent("drarano.cylocklite.widget.copyotp1");
        } else {
            intent = new Intent("drarano.cylocklite.widget.copyotp2");
        }
        intent.setClass(context, CyAuthWidgetProvider.class);
        return PendingIntent.getBroadcast(context, 6790, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * This uses the same per-slot action scheme as copyOtpIntent, with request code 6791 and
     * FLAG_ONE_SHOT. buildViews attaches it again to every filled slot on each rebuild.
     */
    public static PendingIntent showOtpIntent(Context context, int idx) {
        Intent intent;
        if (idx == 0) {
            intent = new Intent("drarano.cylocklite.widget.showotp0");
        } else if (idx == 1) {
            intent = new Intent("drarano.cylocklite.widget.showotp1");
        } else {
            intent = new Intent("drarano.cylocklite.widget.showotp2");
        }
        intent.setClass(context, CyAuthWidgetProvider.class);
        return PendingIntent.getBroadcast(context, 6791, intent, PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * Builds the full widget layout from scratch. authCodes is either null, meaning every code is
     * hidden, or an array indexed by slot with at least three entries. A non-null entry shows that
     * code and a null one shows the button. Accounts past the third are ignored and unused slots
     * are hidden; for example, with two widget accounts, slots 0 and 1 are filled and slot 2 is
     * set to GONE.
     */
    RemoteViews buildViews(Context context, String[] authCodes) {
        ArrayList<Account2> widgetAccounts = AccountDatabase.getWidgetAccounts(context);
        ProviderIcons providerIcons = new ProviderIcons(context);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        views.setImageViewResource(R.id.wid_banner, R.drawable.banner_full);
        for (int i = 0; i < 3; i++) {
            if (i < widgetAccounts.size()) {
                int iconid = providerIcons.getProviderIconId(widgetAccounts.get(i).providerId);
                // A non-positive id means no icon was found for the provider, so the icon view is
                // left as the layout defines it.
                if (iconid > 0) {
                    Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), iconid);
                    RoundedBitmapDrawable roundedBitmapDrawable =
                            RoundedBitmapDrawableFactory.create(context.getResources(), bitmap);
                    roundedBitmapDrawable.setCircular(true);
                    // RemoteViews takes a Bitmap here rather than a Drawable, so the drawable's
                    // bitmap is what gets sent.
                    views.setImageViewBitmap(iconIds[i], roundedBitmapDrawable.getBitmap());
                }

                views.setTextViewText(nameIds[i], widgetAccounts.get(i).label);
                views.setViewVisibility(accountIds[i], View.VISIBLE);
                views.setViewVisibility(nameIds[i], View.VISIBLE);
                views.setImageViewResource(dividerIds[i], R.drawable.list_divider);
                // In a revealed slot, the code text and copy button are visible and the show
                // button is hidden; otherwise it is the reverse. The copy button is therefore only
                // reachable while a code is on screen.
                if (authCodes != null && authCodes[i] != null) {
                    views.setTextViewText(otpIds[i], authCodes[i]);
                    views.setViewVisibility(otpIds[i], View.VISIBLE);
                    views.setViewVisibility(showOtpIds[i], View.GONE);
                    views.setViewVisibility(copyButtonIds[i], View.VISIBLE);
                } else {
                    views.setViewVisibility(otpIds[i], View.GONE);
                    views.setTextViewText(showOtpIds[i], "Show OTP");
                    views.setViewVisibility(showOtpIds[i], View.VISIBLE);
                    views.setViewVisibility(copyButtonIds[i], View.GONE);
                }
                // Both click targets are set whatever the state, so a view still carries its
                // target when a later rebuild makes it visible.
                views.setOnClickPendingIntent(copyButtonIds[i], copyOtpIntent(context, i));
                views.setOnClickPendingIntent(showOtpIds[i], showOtpIntent(context, i));
            } else {
                // Only the accountIds view of an empty slot is changed; the slot's other views
                // keep what the layout gives them.
                views.setViewVisibility(accountIds[i], View.GONE);
            }
        }
        return views;
    }

    /**
     * Pushes an all-hidden layout to each given widget id. The layout does not depend on the id,
     * so every instance shows the same accounts. An empty id array updates nothing.
     */
    void pushWidgetUpdates(Context context, AppWidgetManager appWidgetManager,
                                  int[] appWidgetIds) {
        // Perform this loop procedure for each App Widget that belongs to this provider
        for (int appWidgetId : appWidgetIds) {
            // Build the layout with all OTPs hidden
            RemoteViews views = buildViews(context, null);

            // Tell the AppWidgetManager to perform an update on the current app widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    /**
     * Spaces are stripped so that a code shown in groups pastes as one string; for example, " 123
     * 456" becomes "123456". A toast then confirms the copy.
     */
    void copyToClipboard(Context context, String authcode) {
        authcode = authcode.trim().replaceAll(" ", "");
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("OTP", authcode);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(context, "OTP Copied", Toast.LENGTH_SHORT).show();

    }

    /**
     * Sets one alarm refreshIntervalMs from now on the elapsed-realtime clock. From KitKat on,
     * plain set may be deferred by the system, so setExact is used to keep the 15-second rehide on
     * time.
     */
    void scheduleRefresh(Context context) {
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        long refreshTime = SystemClock.elapsedRealtime() + refreshIntervalMs;
        PendingIntent pi = createAlarmIntent(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mgr.setExact(AlarmManager.ELAPSED_REALTIME, refreshTime, pi);
        } else {
            mgr.set(AlarmManager.ELAPSED_REALTIME, refreshTime, pi);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every action branch reads the widget-account list afresh, so a slot index refers to the
        // list at click time. That list can differ from what is on screen if accounts changed
        // since the last rebuild.
        if (intent.getAction().equals("drarano.cylocklite.alarmwake")) {
            AppWidgetManager mgr = AppWidgetManager.getInstance(context);
            ComponentName cn = new ComponentName(context.getPackageName(), CyAuthWidgetProvider.class.getName());
            pushWidgetUpdates(context, mgr, mgr.getAppWidgetIds(cn));
        } else if (intent.getAction().equals("drarano.cylocklite.widget.copyotp0")) {
            ArrayList<Account2> widAccts = AccountDatabase.getWidgetAccounts(context);
            if (widAccts.size() > 0) {
                TotpProvider tp = new TotpProvider(context);
                try {
                    copyToClipboard(context, tp.generateCode(widAccts.get(0).getSecret()));
                } catch (TotpException e) {
                    e.printStackTrace();
                }
            }
        } else if (intent.getAction().equals("drarano.cylocklite.widget.copyotp1")) {
            ArrayList<Account2> widAccts = AccountDatabase.getWidgetAccounts(context);
            if (1 < widAccts.size()) {
                TotpProvider tp = new TotpProvider(context);
                try {
                    copyToClipboard(context, tp.generateCode(widAccts.get(1).getSecret()));
                } catch (TotpException e) {
                    e.printStackTrace();
                }
            }
        } else if (intent.getAction().equals("drarano.cylocklite.widget.copyotp2")) {
            ArrayList<Account2> widAccts = AccountDatabase.getWidgetAccounts(context);
            if (2 < widAccts.size()) {
                TotpProvider tp = new TotpProvider(context);
                try {
                    copyToClipboard(context, tp.generateCode(widAccts.get(2).getSecret()));
                } catch (TotpException e) {
                    e.printStackTrace();
                }
            }
        } else if (intent.getAction().equals("drarano.cylocklite.widget.showotp0")) {
            // Only this slot's entry is filled, so buildViews shows this code and hides any other
            // slot that was revealed. The new layout goes to every widget instance through a
            // partial update.
            ArrayList<Account2> widAccts = AccountDatabase.getWidgetAccounts(context);
            if (widAccts.size() > 0) {
                TotpProvider tp = new TotpProvider(context);
                try {
                    AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                    ComponentName cn = new ComponentName(context.getPackageName(), CyAuthWidgetProvider.class.getName());
                    int[] widIds = mgr.getAppWidgetIds(cn);

                    String[] authCodes = new String [] {null, null, null};
                    authCodes[0] = tp.generateCode(widAccts.get(0).getSecret());
                    RemoteViews views = buildViews(context, authCodes);
                    mgr.partiallyUpdateAppWidget(widIds, views);
                } catch (TotpException e) {
                    e.printStackTrace();
                }
                // scheduleRefresh runs outside the try, so the rehide alarm is set even when code
                // generation failed.
                scheduleRefresh(context);
            }
        } else if (intent.getAction().equals("drarano.cylocklite.widget.showotp1")) {
            ArrayList<Account2> widAccts = AccountDatabase.getWidgetAccounts(context);
            if (widAccts.size() > 1) {
                TotpProvider tp = new TotpProvider(context);
                try {
                    AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                    ComponentName cn = new ComponentName(context.getPackageName(), CyAuthWidgetProvider.class.getName());
                    int[] widIds = mgr.getAppWidgetIds(cn);
                    String[] authCodes = new String [] {null, null, null};
                    authCodes[1] = tp.generateCode(widAccts.get(1).getSecret());
                    RemoteViews views = buildViews(context, authCodes);
                    mgr.partiallyUpdateAppWidget(widIds, views);
                } catch (TotpException e) {
                    e.printStackTrace();
                }
                scheduleRefresh(context);
            }
        } else if (intent.getAction().equals("drarano.cylocklite.widget.showotp2")) {
            ArrayList<Account2> widAccts = AccountDatabase.getWidgetAccounts(context);
            if (widAccts.size() > 2) {
                TotpProvider tp = new TotpProvider(context);
                try {
                    AppWidgetManager mgr = AppWidgetManager.getInstance(context);
                    ComponentName cn = new ComponentName(context.getPackageName(), CyAuthWidgetProvider.class.getName());
                    int[] widIds = mgr.getAppWidgetIds(cn);
                    String[] authCodes = new String [] {null, null, null};
                    authCodes[2] = tp.generateCode(widAccts.get(2).getSecret());
                    RemoteViews views = buildViews(context, authCodes);
                    mgr.partiallyUpdateAppWidget(widIds, views);
                } catch (TotpException e) {
                    e.printStackTrace();
                }
                scheduleRefresh(context);
            }
        } else {
            // Any other action, including the system's widget-update broadcast, goes to
            // AppWidgetProvider, which dispatches it to onUpdate, onDisabled and the other
            // callbacks.
            super.onReceive(context, intent);
        }
    }

    /**
     * System-driven updates reset every instance to the all-hidden layout.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        pushWidgetUpdates(context, appWidgetManager, appWidgetIds);

    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
    }

    @Override
    public void onEnabled(Context context) {
    }

    @Override
    public void onDisabled(Context context) {
        // Stop the pending refresh alarm once the last widget is removed
        PendingIntent pi = createAlarmIntent(context);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mgr.cancel(pi);
    }
}
