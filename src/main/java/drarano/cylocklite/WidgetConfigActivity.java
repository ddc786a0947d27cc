/*
 * Lets the user set up a home-screen widget. onCreate reads the target widget id from the
 * launching intent and lists account summaries, capped at three unless AppInfo.isPurchased returns
 * true. It also wires a Done button. When the id is valid, Done calls updateWidgetAndReturn, which
 * pushes a freshly built RemoteViews to AppWidgetManager and sets an OK result carrying that id;
 * the activity then finishes. buildRemoteViews fills three fixed account slots through the view-id
 * arrays on CyAuthWidgetProvider, so each of those arrays needs at least three entries.
 */
package drarano.cylocklite;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RemoteViews;

import drarano.cylocklite.account.Account2;
import drarano.cylocklite.account.AccountDatabase;
import drarano.cylocklite.account.ProviderIcons;
import drarano.cylocklite.account.WidgetItem;
import drarano.cylocklite.ui2.WidgetAdapter;
import drarano.cylocklite.util.AppInfo;
import drarano.cylocklite.util.DividerItemDecoration;

import java.util.ArrayList;

public class WidgetConfigActivity extends AppCompatActivity {
    /**
     * Shared between onCreate, which sets it, and the Done handler, which reads it. It stays
     * INVALID_APPWIDGET_ID when the intent carries no id, and then Done closes without touching
     * any widget.
     */
    int widgetId;

    /**
     * Updates the widget before setting RESULT_OK with the id under EXTRA_APPWIDGET_ID, which
     * tells the host which widget was configured. It does not finish the activity; the Done
     * handler does that right after.
     */
    void updateWidgetAndReturn() {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        RemoteViews remoteViews = buildRemoteViews();
        appWidgetManager.updateAppWidget(widgetId, remoteViews);

        Intent resultVal = new Intent();
        resultVal.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        setResult(RESULT_OK, resultVal);
    }

    /**
     * Reads AccountDatabase.getWidgetAccounts and maps it onto three fixed slots. Example: with
     * two widget accounts, slots 0 and 1 get a provider icon, the label and a "Show OTP" button,
     * and slot 2's container is set GONE. With five accounts, only the first three appear.
     */
    RemoteViews buildRemoteViews() {
        ArrayList<Account2> widgetAccounts = AccountDatabase.getWidgetAccounts(this);
        ProviderIcons provIcons = new ProviderIcons(this);

        RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.widget_layout);
        remoteViews.setImageViewResource(R.id.wid_banner, R.drawable.banner_full);
        // The bound of three matches the slots indexed in the CyAuthWidgetProvider id arrays.
        for(int i = 0; i < 3; i ++) {
            if(i < widgetAccounts.size()) {
                int imgResource = provIcons.getProviderIconId(widgetAccounts.get(i).providerId);
                // A non-positive id means the provider has no icon, so the image view keeps
                // whatever the layout already gives it.
                if (imgResource > 0) {
                    Bitmap src = BitmapFactory.decodeResource(getResources(), imgResource);
                    RoundedBitmapDrawable circle = RoundedBitmapDrawableFactory.create(getResources(), src);
                    circle.setCircular(true);
                    remoteViews.setImageViewBitmap(CyAuthWidgetProvider.iconIds[i], circle.getBitmap());
                }
                remoteViews.setTextViewText(CyAuthWidgetProvider.nameIds[i], widgetAccounts.get(i).label);
                remoteViews.setViewVisibility(CyAuthWidgetProvider.accountIds[i], View.VISIBLE);
                remoteViews.setViewVisibility(CyAuthWidgetProvider.nameIds[i], View.VISIBLE);
                // Each row starts with its code hidden: the OTP text and copy button are GONE and
                // only "Show OTP" is visible. Passing the slot index i to both pending intents
                // lets the provider tell which row was tapped.
                remoteViews.setViewVisibility(CyAuthWidgetProvider.otpIds[i], View.GONE);
                remoteViews.setTextViewText(CyAuthWidgetProvider.showOtpIds[i], "Show OTP");
                remoteViews.setViewVisibility(CyAuthWidgetProvider.showOtpIds[i], View.VISIBLE);
                remoteViews.setViewVisibility(CyAuthWidgetProvider.copyButtonIds[i], View.GONE);
                remoteViews.setImageViewResource(CyAuthWidgetProvider.dividerIds[i], R.drawable.list_divider);
                remoteViews.setOnClickPendingIntent(CyAuthWidgetProvider.copyButtonIds[i], CyAuthWidgetProvider.copyOtpIntent(this, i));
                remoteViews.setOnClickPendingIntent(CyAuthWidgetProvider.showOtpIds[i], CyAuthWidgetProvider.showOtpIntent(this, i));
            }
            else {
                // A slot with no account hides its whole container rather than showing empty text.
                remoteViews.setViewVisibility(CyAuthWidgetProvider.accountIds[i], View.GONE);
            }
        }
        return remoteViews;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_config);
        // Set before reading extras, so a missing bundle and a missing key both leave the id
        // invalid.
        this.widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            widgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.widconf_acc_list);
        Drawable divider = android.support.v4.content.ContextCompat.getDrawable(this, R.drawable.list_divider);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(divider));
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Get the full list of accounts
        ArrayList<WidgetItem> itemList = AccountDatabase.getAccountSummaries(this);
        // if full version not activated. Limit accounts in widget to 3
        if(!AppInfo.isPurchased(this)) {
            // Removes from the end, so the first three summaries in database order are kept. For
            // example, five items are cut down to items 0, 1 and 2.
            while(itemList.size() > 3) {
                itemList.remove(itemList.size()-1);
            }
        }
        mRecyclerView.setAdapter(new WidgetAdapter(itemList));

        Button done = (Button) findViewById(R.id.widconf_btn_done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no valid id there is nothing to update, so finish() runs without any result
                // being set.
                if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID)
                    updateWidgetAndReturn();
                finish();
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.widconf_topbar);
        // The toolbar must be installed as the support action bar before getSupportActionBar
        // returns a bar to configure below.
        setSupportActionBar(toolbar);
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(getString(R.string.title_addwidget));
        actionBar.setHomeAsUpIndicator(R.drawable.ic_action_back);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch(item.getItemId())
        {
            // The toolbar's home arrow acts like the back key; any other item is passed to the
            // superclass.
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
