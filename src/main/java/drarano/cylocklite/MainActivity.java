/*
 * Hosts the main screen: a toolbar, a bottom navigation bar that swaps three fragments into one
 * container, and the wiring between those fragments and background work. Local broadcasts about
 * database updates, Drive sync and license state are routed to whichever fragment exists and is
 * visible. Results from child activities, the account picker, connection resolution and the
 * purchase flow all come back through onActivityResult, keyed by request code. A Drive client is
 * built from the account name stored in preferences and connected in onStart, billing is bound in
 * onCreate and unbound in onDestroy, and exports run on a background task that encrypts the
 * account list to a file and hands it to a send chooser.
 */
package drarano.cylocklite;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.firebase.analytics.FirebaseAnalytics;

import drarano.cylocklite.account.AccountDatabase;
import drarano.cylocklite.account.ExternalData;
import drarano.cylocklite.billing.PurchaseData;
import drarano.cylocklite.fragments.AboutFragment;
import drarano.cylocklite.fragments.ExportDialog;
import drarano.cylocklite.fragments.HomeFragment;
import drarano.cylocklite.fragments.SettingsFragment;
import drarano.cylocklite.ui2.AccountAdapter;
import drarano.cylocklite.util.AppInfo;
import drarano.cylocklite.util.AuthCrypto;
import drarano.cylocklite.util.CrashLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.crypto.SecretKey;

import org.json.JSONException;

/**
 * Implements the Drive client callbacks, the account list's tap and buy callbacks and the export
 * dialog's confirm callback, so the client and the fragments all call back into this one activity.
 */
public class MainActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        AccountAdapter.AccountViewListener,
        ExportDialog.ExportListener {

    private Toolbar toolbar;
    /**
     * Created in onCreate; used to post the delayed logo-tap reset and to show the export error
     * dialog from the task's result path.
     */
    Handler handler;
    private BottomNavigationView bottomNav;
    /**
     * The three fragments are created on first show and reused afterwards, so each later tab
     * switch replaces the container with the same instance and the receiver can call into it
     * directly.
     */
    private HomeFragment homeFragment;
    private SettingsFragment settingsFragment;
    private AboutFragment aboutFragment;

    /**
     * Stays null until an account name is known; onStart uses null to open the account picker
     * instead of connecting.
     */
    private GoogleApiClient googleApiClient;

    final String tag = "MainActivity";

    private FirebaseAnalytics analytics;

    private SharedPreferences prefs;
    /**
     * Set and cleared by billingConnection, so it is null until the asynchronous bind completes
     * and again after a disconnect; startPurchase reads it.
     */
    private IInAppBillingService billingService;
    private BroadcastReceiver syncReceiver;
    /**
     * Sent with every buy-intent request in startPurchase.
     */
    String developerPayload = "iWxc+V7oiw/83yqDXvKRqq+4pf9RzJJNBFSVCaG";
    /**
     * Counts logo taps within a 5-second window that starts on the first tap; see the logo click
     * listener.
     */
    int logoTapCount = 0;
    /**
     * Tag of the fragment last shown; saved in onSaveInstanceState and read back in onCreate to
     * reopen the same tab.
     */
    String currentFragmentTag;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        analytics = FirebaseAnalytics.getInstance(this);

        // Read before any fragment is shown so the restore block at the end of onCreate can pick
        // the tab.
        if (savedInstanceState != null) {
            currentFragmentTag = savedInstanceState.getString("curr_frag");
        }

        setContentView(R.layout.activity_main);

        handler = new Handler();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        bottomNav = (BottomNavigationView) findViewById(R.id.bottom_navigation);
        bottomNav.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {
                    @Override
                    public boolean onNavigationItemSelected(MenuItem item) {
                        // The tapped item is checked and every other item unchecked before its
                        // fragment is shown; an unknown id returns false so the bar does not
                        // select it.
                        boolean retVal = true;
                        updateNavSelection(item.getItemId());
                        switch (item.getItemId()) {
                            case R.id.action_bnav_home:
                                showHome();
                                break;
                            case R.id.action_bnav_settings:
                                showSettings();
                                break;
                            case R.id.action_bnav_about:
                                showAboutFragment();
                                break;
                            default:
                                retVal = false;
                        }
                        return retVal;
                    }
                }
        );

        // Without a stored sync account no client is built here; onStart then sees a null client
        // and opens the account picker with request code 3003.
        String accName = prefs.getString(getString(R.string.pref_sync_gdrive_account), null);
        if (accName == null) {
            googleApiClient = null;
        } else {
            connectGoogleDrive(accName);
        }

        // Bind to inapp billing service
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Setting the package makes the bind intent explicit to the Play Store app; the service
        // object arrives later in billingConnection.
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);

        // One receiver serves five local actions; it is registered in onResume and unregistered in
        // onPause, so broadcasts sent while paused never reach it. Each branch touches a fragment
        // only if that fragment exists and is visible.
        syncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getAction() == "drarano.cylocklite.BROADCAST_APPDB_UPDATED") {
                    // The list is refreshed only while the home fragment is on screen, but the
                    // account count is logged whenever the fragment has been created.
                    Fragment fragment = getFragmentManager().findFragmentByTag("home_fragment");
                    if (fragment != null && fragment.isVisible() && homeFragment != null) {
                        homeFragment.refreshAccountList();
                    }
                    if (homeFragment != null) {
                        Bundle params = new Bundle();
                        params.putInt("value", homeFragment.getAccountCount());
                        analytics.logEvent("NUM_OF_ACCOUNTS", params);
                    }
                } else if (intent.getAction() == "drarano.cylocklite.BROADCAST_GDRIVE_SYNC_COMPLETE") {
                    // Sync completion and sync error both end the settings fragment's sync state;
                    // they differ only in which home fragment update follows, onSyncRunningChanged
                    // on success and refreshSyncStatus on error.
                    Fragment fragment = getFragmentManager().findFragmentByTag("home_settings");
                    if (fragment != null && fragment.isVisible() && settingsFragment != null) {
                        settingsFragment.onSyncFinished();
                    }
                    if (homeFragment != null && homeFragment.isVisible()) {
                        homeFragment.onSyncRunningChanged();
                    }
                } else if (intent.getAction() == "drarano.cylocklite.BROADCAST_GDRIVE_SYNC_ERROR") {
                    Fragment fragment = getFragmentManager().findFragmentByTag("home_settings");
                    if (fragment != null && fragment.isVisible() && settingsFragment != null) {
                        settingsFragment.onSyncFinished();
                    }
                    if (homeFragment != null && homeFragment.isVisible()) {
                        homeFragment.refreshSyncStatus();
                    }
                } else if (intent.getAction() == "drarano.cylocklite.BROADCAST_LICENSE_CHANGED") {
                    // A license change updates the home fragment's full-version state and passes
                    // the product sku, price and description extras to the about fragment; a
                    // license check below passes the same extras only to the about fragment.
                    if (homeFragment != null && homeFragment.isVisible()) {
                        homeFragment.updateFullVersion();
                    }
                    if (aboutFragment != null && aboutFragment.isVisible()) {
                        aboutFragment.setPurchaseInfo(
                                intent.getStringExtra("prod_sku"),
                                intent.getStringExtra("prod_price"),
                                intent.getStringExtra("prod_desc")
                        );
                    }
                } else if (intent.getAction() == "drarano.cylocklite.BROADCAST_LICENSE_CHECKED") {
                    if (aboutFragment != null && aboutFragment.isVisible()) {
                        aboutFragment.updatePurchaseInfo(
                                intent.getStringExtra("prod_sku"),
                                intent.getStringExtra("prod_price"),
                                intent.getStringExtra("prod_desc")
                        );
                    }
                }
            }
        };

        ImageView logo = (ImageView) findViewById(R.id.main_toolbar_logo);
        logo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Trace: tap 1 sets the count to 1 and schedules the reset, taps 2 to 10 raise it
                // to 10, and tap 11 within 5 seconds sees a count of at least 10, resets it and
                // opens the debug screen.
                if (logoTapCount >= 10) {
                    // reset count to 0
                    logoTapCount = 0;
                    CrashLog.reportError(tag, "DebugActivity launched");
                    Bundle bundle = new Bundle();
                    bundle.putString("item_id", "debugActivity");
                    analytics.logEvent("select_content", bundle);
                    Intent dbgAct = new Intent(MainActivity.this, DebugActivity.class);
                    startActivity(dbgAct);
                } else if (logoTapCount > 0) {
                    // only increment by 1
                    logoTapCount++;
                } else {
                    // first tap, use handler to delay reset count to 0
                    logoTapCount++;
                    // The reset is scheduled only on the first tap, so the 5-second window is
                    // measured from that tap, not from the latest one.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            logoTapCount = 0;
                        }
                    }, 5000);
                }
            }
        });

        // Clicking the restored tab's view goes through the navigation listener, so the checked
        // item and the shown fragment stay in step; any tag other than settings or about falls
        // back to home.
        if (currentFragmentTag != null) {
            if (currentFragmentTag.equals("home_settings")) {
                bottomNav.findViewById(R.id.action_bnav_settings).performClick();
            } else if (currentFragmentTag.equals("home_about")) {
                bottomNav.findViewById(R.id.action_bnav_about).performClick();
            } else {
                bottomNav.findViewById(R.id.action_bnav_home).performClick();
            }
        } else {
            showHome();
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (homeFragment != null && homeFragment.isVisible()) {
            getMenuInflater().inflate(R.menu.menu_main, menu);
        } else {
            menu.clear();
        }
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the bindService call in onCreate.
        unbindService(billingConnection);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_addacc) {
            Intent addAcc = new Intent(this.getApplicationContext(), AddAccountActivity.class);
            // Request code 3000 is handled in onActivityResult, which refreshes the account list
            // on RESULT_OK.
            startActivityForResult(addAcc, 3000);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Pairs with the five registrations in onResume, so the receiver only runs while the
        // activity is in the foreground.
        LocalBroadcastManager.getInstance(this).
                unregisterReceiver(this.syncReceiver);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same receiver is registered once per action, one filter each, and onReceive tells
        // them apart by action.
        LocalBroadcastManager.getInstance(this).
                registerReceiver(syncReceiver,
                        new IntentFilter("drarano.cylocklite.BROADCAST_APPDB_UPDATED"));
        LocalBroadcastManager.getInstance(this).
                registerReceiver(syncReceiver,
                        new IntentFilter("drarano.cylocklite.BROADCAST_GDRIVE_SYNC_COMPLETE"));
        LocalBroadcastManager.getInstance(this).
                registerReceiver(syncReceiver,
                        new IntentFilter("drarano.cylocklite.BROADCAST_GDRIVE_SYNC_ERROR"));
        LocalBroadcastManager.getInstance(this).
                registerReceiver(syncReceiver,
                        new IntentFilter("drarano.cylocklite.BROADCAST_LICENSE_CHANGED"));
        LocalBroadcastManager.getInstance(this).
                registerReceiver(syncReceiver,
                        new IntentFilter("drarano.cylocklite.BROADCAST_LICENSE_CHECKED"));



    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("curr_frag", currentFragmentTag);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The first-launch flag defaults to true, so the tutorial opens until TutorialActivity's
        // skip button writes false; on that pass no Drive connection, time sync or license check
        // is started.
        if (prefs.getBoolean(getString(R.string.pref_isfirstlaunch), true)) {
            startActivity(new Intent(this, TutorialActivity.class));
        } else {
            if (googleApiClient == null) {
                // The chosen account comes back under request code 3003 in onActivityResult, which
                // stores it and switches the sync account.
                Intent accPicker = AccountPicker.newChooseAccountIntent(null, null, new String[]{ "com.google" },
                        true, "App data will be synced to your Google Drive",
                        null, null, null
                );
                startActivityForResult(accPicker, 3003);
            } else {
                googleApiClient.connect();
            }
            // Started on every onStart after the first launch, together with the Drive connect.
            TimeSyncService.start(this);
            LicenseCheckService.startLicenseCheck(this);
        }
    }

    @Override
    protected void onStop() {
        if (googleApiClient != null) {
            // Pairs with the connect in onStart, so the client is only connected while the
            // activity is visible.
            googleApiClient.disconnect();
        }
        super.onStop();
    }

    /**
     * Shared between onExportConfirmed, which shows it, and ExportTask.onExportResult, which
     * dismisses it.
     */
    ProgressDialog progressDialog;
    @Override
    public void onAccountTapped(long id) {
        Intent viewAct = new Intent(this, AccountDetailActivity.class);
        viewAct.putExtra("extra_acc_prikey", id);
        // Request code 3001 comes back in onActivityResult: RESULT_OK refreshes the list and
        // RESULT_FIRST_USER shows an account-not-found toast.
        startActivityForResult(viewAct, 3001);
    }


    @Override
    public void onExportConfirmed(DialogInterface dialogInterface, String email, SecretKey secretKey) {
        // The confirm dialog is closed and a non-cancelable progress dialog stays up until
        // onExportResult dismisses it. The key must be passed through setKey before execute,
        // because doInBackground receives only the email.
        dialogInterface.dismiss();
        progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.export_dialog_exporting));
        progressDialog.setCancelable(false);
        progressDialog.show();
        ExportTask exportTask = new ExportTask();
        exportTask.setKey(secretKey);
        exportTask.execute(email);
    }

    // Export data
    String exportError;

    /**
     * exportInBackground runs off the main thread and onExportResult on it; a null Uri is the only
     * failure signal between them.
     */
    private class ExportTask extends AsyncTask<String, Void, Uri> {

        String email;
        SecretKey key;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Uri doInBackground(String... params) {
            return exportInBackground(params);
        }

        @Override
        protected void onPostExecute(Uri result) {
            onExportResult(result);
        }

        protected Uri exportInBackground (String... params) {
            email = params[0];
            try {
                // With a null key nothing is written and the method falls through to return null,
                // which onExportResult treats as a failed export.
                if (key != null) {
                    // Every stored account is serialised to JSON, encrypted with the confirmed key
                    // into the app's export file, and returned as a file Uri for attaching.
                    final String outJson = ExternalData.toJson(getApplicationContext(),
                            AccountDatabase.getAccounts(getApplicationContext()), false);
                    File extDataFile = AppInfo.getExportFile(getApplicationContext());
                    AuthCrypto.writeEncrypted(extDataFile, outJson, key);

                    return Uri.fromFile(extDataFile);
                }
            } catch (JSONException | FileNotFoundException ex) {
                // Each catch stores a message for the error dialog and reports the exception, and
                // every failure ends in the null return below.
                exportError = "Export Error: " + ex.getMessage();
                CrashLog.reportException(tag + ".export", ex);
            } catch (IOException ioe) {
                exportError = "Export Error: " + ioe.getMessage();
                CrashLog.reportException(tag + ".export", ioe);
            } catch (Exception e) {
                exportError = "Export Error: " + e.getMessage();
                CrashLog.reportException(tag + ".export", e);
            }
            return null;
        }

        protected void onExportResult(Uri result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            if (result != null) {
                // Builds a send intent with the recipient prefilled and the encrypted file
                // attached as its stream; createChooser makes the user pick the sending app.
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, "CyAuth Exported Data");
                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {email});
                sendIntent.putExtra(Intent.EXTRA_TEXT, "Encrypted CyAuth Data attached.");
                sendIntent.putExtra(Intent.EXTRA_STREAM, result);
                sendIntent.setType("text/plain");

                startActivity(Intent.createChooser(sendIntent, "Send mail"));
                Bundle params = new Bundle();
                params.putInt("value", 1);
                analytics.logEvent("FEATURE_USED.EXPORT", params);
            } else {
                // The error dialog is posted through the handler and shows whatever exportError
                // holds when it runs.
                handler.post(showErrorDialog);
            }
        }

        public void setKey(SecretKey key) {
            this.key = key;
        }
    }

    /**
     * Keeps billingService in step with the bind state; a disconnect nulls it until the service
     * reconnects.
     */
    ServiceConnection billingConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MainActivity.this.billingService = IInAppBillingService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            MainActivity.this.billingService = null;
        }
    };



    @Override
    public void onConnected(Bundle connectionHint) {
        CrashLog.logDebug("MainActivity", "googleApiClient Connected...");
        long lastSyncTS = prefs.getLong(getString(R.string.pref_lastsync_timestamp), 0L);
        // A sync is requested if more than 600000 ms (10 minutes) have passed since the last sync
        // or an account switch asked for one. A missing timestamp defaults to 0, so the first
        // connect always syncs.
        if (System.currentTimeMillis() - lastSyncTS > 600000L || syncRequested) {
            GDriveSyncService.requestSync(this);
            // Clearing the flag makes the forced sync after an account switch happen only once.
            syncRequested = false;
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        CrashLog.logDebug("MainActivity", "googleApiClient Connection failed");
        // Three outcomes: a resolvable error starts resolution under request code 4000, which
        // reconnects on RESULT_OK; an invalid account reopens the picker under 3003; anything else
        // shows the Play services error dialog and reports the error code and message.
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(this, 4000);
            } catch (IntentSender.SendIntentException e) {
                CrashLog.reportException(tag + ".GApiConnFail", e);
            }
        } else if (result.getErrorCode() == ConnectionResult.INVALID_ACCOUNT) {
            Intent accPicker = AccountPicker.newChooseAccountIntent(null, null, new String[]{ "com.google" },
                    true, "Sync account not found. Please provide a valid account",
                    null, null, null
            );
            startActivityForResult(accPicker, 3003);
        } else {
            GoogleApiAvailability.getInstance().getErrorDialog(this, result.getErrorCode(), 0)
                    .show();

            CrashLog.reportError(tag + ".GApiConnFail", "Error code:" + result.getErrorCode() +
            " Msg: " + result.getErrorMessage());
        }
    }

    /**
     * Set by switchSyncAccount and consumed by onConnected, so the next connect syncs regardless
     * of the last-sync time.
     */
    boolean syncRequested = false;
    public void connectGoogleDrive(String accountName) {
        // Only builds the client with Drive file and app-folder scopes and this activity as
        // callback target; callers must call connect, as onStart, the 4000 result and
        // switchSyncAccount do.
        GoogleApiClient.Builder connBuilder =
                new GoogleApiClient.Builder(this)
                .addApi(Drive.API)
                .addScope(Drive.SCOPE_FILE)
                .addScope(Drive.SCOPE_APPFOLDER)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this);

        // A null or empty name makes the client use the default account instead of a named one.
        if (accountName != null && !accountName.isEmpty()) {
            connBuilder = connBuilder.setAccountName(accountName);
        } else {
            connBuilder = connBuilder.useDefaultAccount();
        }

        googleApiClient = connBuilder.build();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 3000:
                if (resultCode == RESULT_OK) {
                    homeFragment.refreshAccountList();
                }
                break;

            case 3001:
                if (resultCode == RESULT_OK) {
                    homeFragment.refreshAccountList();
                } else if (resultCode == RESULT_FIRST_USER) {
                    Toast.makeText(this, "Account not found", Toast.LENGTH_SHORT).show();
                }
                break;

            case 4000:
                if (resultCode == RESULT_OK) {
                    googleApiClient.connect();
                }
                break;

            case 3003:
                // Only a non-empty account name that differs from the stored one is saved and
                // switched to; choosing the same account changes nothing. A cancelled pick or
                // missing data builds a default-account client without connecting it.
                if (resultCode == RESULT_OK && data != null) {
                    String accountNameArg = data.getStringExtra("authAccount");
                    if (accountNameArg != null && !accountNameArg.isEmpty()){
                        String defAccountName =
                                prefs.getString(getString(R.string.pref_sync_gdrive_account), null);
                        if (defAccountName == null || !defAccountName.equals(accountNameArg)) {
                            prefs.edit()
                                    .putString(
                                            getString(R.string.pref_sync_gdrive_account),
                                            accountNameArg
                                    ).apply();

                            switchSyncAccount(accountNameArg);
                        }
                    }
                } else {
                    connectGoogleDrive(null);
                }
                break;
            case 4321:
                if (resultCode == RESULT_OK) {
                    // A missing RESPONSE_CODE reads as -1 and lands in the purchase-failed branch
                    // below.
                    int responseCode = data.getIntExtra("RESPONSE_CODE", -1);
                    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");

                    if (responseCode == 0) {
                        // Response code 0 unlocks the full version only if the returned purchase
                        // data parses as valid; it then stores the full-version flag and the time
                        // of this check, updates the home fragment, and logs the product id.
                        PurchaseData pData = new PurchaseData(purchaseData);
                        if (pData.isValid()) {
                            this.prefs.edit()
                                    .putBoolean(getString(R.string.pref_is_fullver), true).apply();
                            this.prefs.edit()
                                    .putLong(getString(R.string.pref_last_subcheck),System.currentTimeMillis())
                                    .apply();

                            if (homeFragment != null)
                                homeFragment.updateFullVersion();
                            Toast.makeText(this, "Subscription purchase success", Toast.LENGTH_SHORT)
                                    .show();

                            Bundle params = new Bundle();
                            params.putString("item_name", pData.productId);

                            analytics.logEvent("ecommerce_purchase", params);
                        } else {
                            Toast.makeText(this, "Failed to parse purchase data.", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    } else if (responseCode == 7) {
                        // Response code 7 stores the same full-version flag and check time as a
                        // valid purchase, but without parsing purchase data, a toast or analytics.
                        this.prefs.edit().putBoolean(getString(R.string.pref_is_fullver), true).apply();
                        this.prefs.edit().putLong(getString(R.string.pref_last_subcheck),System.currentTimeMillis()).apply();
                        if (homeFragment != null)
                            homeFragment.updateFullVersion();
                    } else {
                        Toast.makeText(this, "Purchase failed", Toast.LENGTH_SHORT).show();
                        CrashLog.reportError(tag + ".purchase", "Purchase failed with response code: " + responseCode);
                    }
                }
                break;
        }
    }

    /**
     * Asks the bound billing service for a subscription buy intent for sku and launches it under
     * request code 4321, whose result is handled in onActivityResult. Any exception, including one
     * from a billingService that is still null, is only reported and no purchase screen opens.
     */
    public void startPurchase(String sku) {
        try {
            Bundle buyData =
                    billingService.getBuyIntent(
                            3,
                            getPackageName(),
                            sku,
                            "subs",
                            developerPayload
                    );

            PendingIntent pIntent = buyData.getParcelable("BUY_INTENT");

            startIntentSenderForResult(
                    pIntent.getIntentSender(),
                    4321, new Intent(),
                    0, 0, 0
            );
        } catch (RemoteException | IntentSender.SendIntentException e) {
            CrashLog.reportException(tag + ".doPurchase", e);
        } catch (Exception e) {
            CrashLog.reportException(tag + ".doPurchase", e);
        }
    }

    /**
     * Disconnects the current client if it is connecting or connected, builds a client for the new
     * account and flags a sync. Local accounts and pending sync operations are then deleted before
     * the connect, so onConnected syncs into an empty database.
     */
    public void switchSyncAccount(String accountName) {
        if (googleApiClient != null && (googleApiClient.isConnecting() || googleApiClient.isConnected())) {
            googleApiClient.disconnect();
        }
        connectGoogleDrive(accountName);
        this.syncRequested = true;
        AccountDatabase.deleteAllAccounts(this);
        AccountDatabase.deleteAllSyncOps(this);

        // The list is refreshed only if the home fragment is visible, so it shows the now-empty
        // database at once.
        Fragment fragment = getFragmentManager().findFragmentByTag("home_fragment");
        if (fragment != null && fragment.isVisible() && homeFragment != null) {
            homeFragment.refreshAccountList();
        }

        googleApiClient.connect();
    }

    @Override
    public void onBuyRequested() {
        // The bar was not tapped here, so its checked item is set by hand to match the about tab.
        showAboutFragment();
        updateNavSelection(R.id.action_bnav_about);
    }

    /**
     * The fragment tags set by these show methods are the ones the receiver looks up and
     * onSaveInstanceState saves, so the three strings must stay in step.
     */
    void showHome() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (homeFragment == null) {
            homeFragment = HomeFragment.newInstance();
        }
        ft.replace(R.id.contentContainer, homeFragment, "home_fragment");
        ft.commit();
        this.currentFragmentTag = "home_fragment";
    }

    void showSettings() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (settingsFragment == null) {
            settingsFragment = SettingsFragment.newInstance();
        }
        ft.replace(R.id.contentContainer, settingsFragment, "home_settings");
        ft.commit();
        this.currentFragmentTag = "home_settings";
    }

    void showAboutFragment() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        if (aboutFragment == null) {
            aboutFragment = AboutFragment.newInstance();
        }
        ft.replace(R.id.contentContainer, aboutFragment, "home_about");
        ft.commit();
        this.currentFragmentTag = "home_about";
    }

    /**
     * Checks the item whose id matches and unchecks all others; an id not on the bar leaves every
     * item unchecked.
     */
    private void updateNavSelection(int selectedNavIt) {
        Menu navMenu = bottomNav.getMenu();
        int itemCount = navMenu.size();
        for(int i = 0; i < itemCount; i++) {
            MenuItem itemAt = navMenu.getItem(i);
            boolean isChecked = itemAt.getItemId() == selectedNavIt;
            itemAt.setChecked(isChecked);
        }
    }

    /**
     * Builds the dialog when it runs, so it shows the exportError value current at that moment.
     */
    Runnable showErrorDialog = new Runnable() {
        @Override
        public void run() {
            new AlertDialog.Builder(MainActivity.this)
                    .setTitle(R.string.dialog_title_error)
                    .setMessage(exportError)
                    .create()
                    .show();
        }
    };
}
