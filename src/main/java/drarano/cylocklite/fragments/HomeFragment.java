package drarano.cylocklite.fragments;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import drarano.cylocklite.R;
import drarano.cylocklite.account.Account2;
import drarano.cylocklite.account.AccountDatabase;
import drarano.cylocklite.f.TimeStep;
import drarano.cylocklite.f.TotpException;
import drarano.cylocklite.f.TotpProvider;
import drarano.cylocklite.ui2.AccountAdapter;
import drarano.cylocklite.ui2.ReorderCallback;
import drarano.cylocklite.util.AppInfo;
import drarano.cylocklite.util.DividerItemDecoration;

/**
 * Lists the stored accounts with their current codes, a countdown bar for the time step and the
 * sync status. It reacts to the "pref_sync_running" key only between onStart and onStop.
 */
public class HomeFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    boolean fullVersion;
    /**
     * Fraction of the time step still remaining, from 0 to 1. updateProgressBar scales it to the
     * bar's 0..1000.
     */
    double progress;
    private TimeStep timeStep;// the time schedule
    private TotpProvider totpProvider;
    SharedPreferences prefs;
    PeriodicTask syncTask;

    RecyclerView accountList;
    AccountAdapter adapter;
    ReorderCallback reorderCallback;
    View accountsView;
    View emptyView;
    ProgressBar countProgress;  // progress bar that counts down one duration
    TextView emptyText;
    ProgressBar syncProgress;  // progress bar that indicates that sync is running
    TextView syncText;

    /**
     * Use this factory method to create a new instance of this fragment.
     *
     * @return A new instance of fragment HomeFragment.
     */
    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    private void setProgressFraction(double percent) {
        progress = percent;
        updateProgressBar();
    }

    /** Sets progress to the percentage of the time step duration in millis.
     *
     * @param durationInMillis the time duration in millis
     */
    private void setProgressMillis(long durationInMillis) {
        // timeStep is set in onCreateView, so this must not run earlier. For example, if the
        // step converts to 30000 ms and 12000 ms remain, the fraction is 0.4 and the bar shows
        // 400.
        setProgressFraction((double)durationInMillis / AppInfo.toMillis(timeStep.getTimeStep()));
    }

    /**
     * Stops the asynchronous task for producing new OTP codes when the time
     * period is over.
     */
    private void stopSyncTask() {
        if (syncTask != null) {
            syncTask.cancel();
            syncTask = null;
        }
    }


    /**
     * Based on the current time period, generates the OTP codes of all
     * accounts and puts them into the adapter.
     */
    private void updateCodes() {
        // Null accounts are skipped. If generating a code fails, the row keeps whatever code it
        // already had.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            Account2 account = adapter.getAccount(i);
            if (account == null) continue;
            try {
                String otp = totpProvider.generateCode(account.getSecret());
                adapter.setOtpAt(i, otp);
            } catch (TotpException e) {
                e.printStackTrace();
            }
        }
        // A new period has just begun, so the bar is reset to full.
        setProgressFraction(1.0);
        adapter.notifyDataSetChanged();
    }

    /**
     * Restarts the periodic task that refreshes the OTP codes and the
     * countdown bar.
     */
    private void startSyncTask() {
        // Stopping first ensures only one task posts to the handler. A cancelled task cannot be
        // restarted, so a new one is built each time.
        stopSyncTask();
        syncTask = new PeriodicTask(
                totpProvider.getTimeStepConfig(),
                totpProvider.getTimeSync(),
                200L);
        syncTask.setListener(new PeriodicTask.TickListener() {

            @Override
            public void onChanged() {
                // Ticks are ignored while the host activity is finishing.
                if (getActivity().isFinishing()) return;
                updateCodes();
            }

            @Override
            public void onTick(long countdownMillis) {
                if (getActivity().isFinishing()) return;
                setProgressMillis(countdownMillis);
            }
        });
        syncTask.start();
    }

    private void updateProgressBar() {
        // Scales 0..1 to 0..1000 to match setMax in onCreateView.
        int value = (int)(progress * 1000);
        countProgress.setProgress(value);
    }

    /**
     * Updates the 'Sync running' state in the UI.
     */
    private void updateSyncStatus() {
        if (prefs.getBoolean("pref_sync_running", false)) {
            syncProgress.setVisibility(View.VISIBLE);
            syncText.setVisibility(View.VISIBLE);
        }
        else {
            syncProgress.setVisibility(View.GONE);
            syncText.setVisibility(View.GONE);
        }
    }

    // PUBLIC METHODS
    // -----------------------------------------------------------------------------------------

    public int getAccountCount() {
        // Returns 0 before the view, and with it the adapter, has been created.
        return (adapter != null) ? adapter.getItemCount() : 0;
    }

    public void updateFullVersion() {
        if (getActivity() == null) return;
        fullVersion = prefs.getBoolean(getActivity().getString(R.string.pref_is_fullver), false);
        adapter.setPremium(fullVersion);
        refreshAccountList();
    }

    /**
     * Updates the UI if a sync has started or stopped.
     */
    public void onSyncRunningChanged() {
        updateSyncStatus();
    }

    public void refreshSyncStatus() {
        updateSyncStatus();
    }

    /**
     * Refreshes the list of accounts shown to the current set of
     * accounts in the database.
     */
    public void refreshAccountList() {
        adapter.setAccounts(AccountDatabase.getAccounts(getActivity()));

        if (adapter.getItemCount() > 0) {
            accountsView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            updateCodes();
            // Full version: drag is always allowed. Free version: drag is allowed only with 3 or
            // fewer accounts. The same rule is in onCreateView; keep both in step.
            if (fullVersion) {
                reorderCallback.setDragEnabled(true);
            }
            else {
                if (adapter.getItemCount() <= 3) {
                    reorderCallback.setDragEnabled(true);
                }
                else {
                    reorderCallback.setDragEnabled(false);
                }
            }
        }
        else {
            accountsView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyText.setText(R.string.home_empty_text);
            updateSyncStatus();
        }
    }

    // FRAGMENT IMPLEMENTATION
    // -----------------------------------------------------------------------------------------

    public HomeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
        }
        // prefs must exist before onCreateView, which may call updateSyncStatus.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        countProgress = (ProgressBar) view.findViewById(R.id.home_countbar);
        countProgress.setMax(1000);   // 0 <= progress <= 1000
        countProgress.setProgress(1000);
        fullVersion = AppInfo.isPurchased(getActivity());
        accountsView = view.findViewById(R.id.home_accounts_view);
        emptyView = view.findViewById(R.id.home_empty_view);
        emptyText = (TextView) view.findViewById(R.id.home_empty_text);
        syncProgress = (ProgressBar) view.findViewById(R.id.home_syncbar);
        syncText = (TextView) view.findViewById(R.id.home_syncbar_text);

        accountList = (RecyclerView) view.findViewById(R.id.home_acc_list);
        Drawable divider = ContextCompat.getDrawable(getActivity(), R.drawable.list_divider);
        accountList.addItemDecoration(new DividerItemDecoration(divider));
        LinearLayoutManager llManager = new LinearLayoutManager(getActivity());
        accountList.setLayoutManager(llManager);
        // Codes are filled in when the sync task first fires onChanged in onStart, not here.
        adapter = new AccountAdapter(AccountDatabase.getAccounts(getActivity()));
        adapter.setPremium(fullVersion);
        accountList.setAdapter(adapter);

        if (adapter.getItemCount() > 0) {
            accountsView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        else {
            accountsView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            updateSyncStatus();
        }

        reorderCallback = new ReorderCallback(adapter);
        if (fullVersion) {
            reorderCallback.setDragEnabled(true);
        }
        else {
            if (adapter.getItemCount() <= 3) {
                reorderCallback.setDragEnabled(true);
            }
            else {
                reorderCallback.setDragEnabled(false);
            }
        }
        ItemTouchHelper touchHelper = new ItemTouchHelper(reorderCallback);
        touchHelper.attachToRecyclerView(accountList);

        // startSyncTask in onStart needs totpProvider, and onCreateView always runs before onStart.
        totpProvider = new TotpProvider(getActivity());
        timeStep = totpProvider.getTimeStepConfig();

        return view;

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals("pref_sync_running")) {
            updateSyncStatus();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // start() runs a tick at once. The task's first run always reports a change, so codes are
        // generated immediately.
        startSyncTask();
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onStop() {
        // The task is cancelled before super.onStop so no tick touches the views after the
        // fragment stops.
        stopSyncTask();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        super.onStop();
    }

}
