/*
 * Drives the settings screen for Google Drive sync, the sync account, OTP hiding, widget setup and
 * data export. The sync-running flag in the default shared preferences decides what the sync row
 * shows. updateSettingsView reads it on resume, and onSharedPreferenceChanged follows its changes
 * between onStart and onStop; both switch between showSyncStarted and showSyncStopped. Tapping
 * sync asks GDriveSyncService for a run only when ActivityManager does not list that service as
 * running. Picking an account goes through AccountPicker and returns in onActivityResult, which
 * stores the name and asks MainActivity to switch to it.
 */
package drarano.cylocklite.fragments;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.AccountPicker;
import com.google.firebase.analytics.FirebaseAnalytics;

import drarano.cylocklite.GDriveSyncService;
import drarano.cylocklite.MainActivity;
import drarano.cylocklite.R;
import drarano.cylocklite.WidgetConfigActivity;

public class SettingsFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    SharedPreferences prefs;
    TextView syncSummary;
    TextView syncAccountSummary;
    ImageView syncIcon;
    Switch hideOtpSwitch;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment SettingsFragment.
     */
    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();
        return fragment;
    }

    public SettingsFragment() {
        // Required empty public constructor
    }

    /**
     * Matches the service class name against every running service; returns false while detached.
     */
    private boolean isSyncServiceRunning() {
        if (getActivity() == null) return false;
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for the whole list, so no running service is cut off.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (GDriveSyncService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // PUBLIC METHODS
    // -------------------------------------------------------------------------------------------

    /**
     * Updates the view when the sync service has finished running.
     */
    public void onSyncFinished() {
        if (getActivity() == null) return;
        showSyncStopped();
        Toast.makeText(getActivity(), R.string.set_sync_toast_completed, Toast.LENGTH_SHORT).show();
    }

    void showSyncStarted() {
        if (getActivity() == null) return;
        syncSummary.setText(R.string.set_sync_started);
        Animation animRotate = AnimationUtils.loadAnimation(getActivity(), R.anim.sync_anim);
        // Overrides the duration given in the animation resource, so one turn of the icon takes
        // 1000 ms.
        animRotate.setDuration(1000);
        syncIcon.startAnimation(animRotate);
    }

    void showSyncStopped() {
        if (getActivity() == null) return;
        syncSummary.setText(R.string.set_sync_start);
        syncIcon.clearAnimation();
    }

    /**
     * Based on the current app state, updates the items displayed on the settings view.
     */
    void updateSettingsView() {
        if (getActivity() == null) return;
        // Drives the started or stopped display from the stored flag, not from the service list;
        // onResume checks the service list afterwards.
        if (prefs.getBoolean(getString(R.string.pref_sync_running), false)) {
            showSyncStarted();
        }
        else {
            showSyncStopped();
        }
        // The fallback label is shown when no account is stored; onActivityResult compares against
        // this displayed text, so any picked account counts as a change.
        String googleAccount = prefs.getString(getString(R.string.pref_sync_gdrive_account), "Default Google account");
        syncAccountSummary.setText(googleAccount);
        boolean hideOtp = prefs.getBoolean(getString(R.string.pref_hideotp), false);
        // If the stored value differs from the switch's state, setChecked fires the listener set
        // in onCreateView, which writes the same value back and logs an analytics event.
        hideOtpSwitch.setChecked(hideOtp);
    }

    // CALLBACKS
    // -----------------------------------------------------------------------------------------

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code matching the startActivityForResult call in the account picker handler.
            case 3003:
                // Respond to selected Google account from 'sync Google account' setting
                if (resultCode != Activity.RESULT_OK || data == null) return;

                // The old account comes from the displayed text rather than from prefs.
                String oldAccount = syncAccountSummary.getText().toString();
                String newAccount = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                if (newAccount == null || newAccount.isEmpty()) return;
                // Choosing the account already shown saves nothing and starts no sync.
                if (!oldAccount.equals(newAccount)) {
                    // save new setting value
                    prefs.edit().putString(getString(R.string.pref_sync_gdrive_account), newAccount).apply();
                    // update text view
                    syncAccountSummary.setText(newAccount);
                    // initiate sync with new account
                    MainActivity mainActivity = (MainActivity)getActivity();
                    // The cast assumes the host is MainActivity.
                    mainActivity.switchSyncAccount(newAccount);
                }
                break;
        }
    }


    // FRAGMENT IMPLEMENTATION
    // ---------------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before onCreateView and onStart, which both use prefs.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        syncSummary = (TextView) view.findViewById(R.id.set_sync_summary);
        syncAccountSummary = (TextView) view.findViewById(R.id.set_sync_acc_summary);
        hideOtpSwitch = (Switch) view.findViewById(R.id.set_hideotp_switch);
        syncIcon = (ImageView) view.findViewById(R.id.set_sync_icon);

        // set up handler when 'Hide OTP code' is clicked
        hideOtpSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Saves the new state first, then reads it back to log 1 for hidden or 0 for
                // shown.
                prefs.edit().putBoolean(getString(R.string.pref_hideotp), isChecked).apply();
                Bundle params = new Bundle();
                params.putInt("value",
                        prefs.getBoolean(getString(R.string.pref_hideotp), false) ? 1 : 0);
                FirebaseAnalytics.getInstance(getActivity()).logEvent("Setting.HideOTP", params);

            }
        });
        // set up handler when 'Start sync' is clicked
        view.findViewById(R.id.set_layout_sync).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap while the service is running is ignored.
                if (!isSyncServiceRunning()) {
                    GDriveSyncService.requestSync(getActivity());
                    // Shows the started state at once instead of waiting for the preference flag
                    // to change.
                    showSyncStarted();
                }
            }
        });
        // set up handler when 'Choose sync Google account' is clicked
        view.findViewById(R.id.set_layout_sync_acc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null when no account was ever chosen, so the picker opens with nothing
                // preselected.
                String googleAccount = prefs.getString(getString(R.string.pref_sync_gdrive_account), null);
                Account selectedAccount = null;
                if (googleAccount != null) {
                    selectedAccount = new Account(googleAccount, "com.google");
                }
                String[] accountTypes = {"com.google"};
                // Restricted to Google accounts; the true argument makes the picker appear even
                // when only one account exists.
                Intent intent = AccountPicker.newChooseAccountIntent(selectedAccount,
                        null, accountTypes, true, "App data will be synced to your Google Drive", null, null, null);
                startActivityForResult(intent, 3003);
            }
        });
        // set up handler when 'Set Widget Content' is clicked
        view.findViewById(R.id.set_layout_widget).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), WidgetConfigActivity.class);
                startActivity(intent);
            }
        });
        // set up handler when 'Export data' is clicked
        view.findViewById(R.id.set_layout_exportdata).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ExportDialog throws on attach unless the host activity implements
                // ExportListener.
                ExportDialog dialog = new ExportDialog();
                dialog.show(getFragmentManager(), "ExportDialog");
            }
        });

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        updateSettingsView();
        // Corrects a stored running flag that no longer matches a running service, so the icon
        // does not keep spinning.
        if (!isSyncServiceRunning()) {
            showSyncStopped();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("pref_sync_running")) {
            if (sharedPreferences.getBoolean("pref_sync_running", false)) {
                showSyncStarted();
            }
            else {
                showSyncStopped();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Preference changes are followed only while started; onResume's updateSettingsView covers
        // anything changed in between.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        // Unregisters before super.onStop, matching the registration in onStart.
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onStop();
    }

}
