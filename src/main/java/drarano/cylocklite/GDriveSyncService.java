/*
 * Keeps the local account database in step with one JSON file, titled cylock-lite.data, in the
 * Google Drive app folder. Each SYNC_APPDATA intent runs on the IntentService worker thread, where
 * every Drive call blocks through await. runSync connects, findSyncFile locates the newest
 * matching file, downloadSyncFile parses it, and applyPendingOps replays locally recorded
 * operations onto that cloud list. The merged list is then written back before the recorded
 * operations are deleted. When no file exists, local accounts are exported to a new one. Progress
 * is reported through preference flags and local broadcasts, while syncFileId, remoteModifiedMs
 * and retryCount carry state between the steps of a run.
 */
package drarano.cylocklite;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.SortableField;
import com.google.android.gms.drive.query.SortOrder;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;

import drarano.cylocklite.account.Account2;
import drarano.cylocklite.account.AccountDatabase;
import drarano.cylocklite.account.AccountRecord;
import drarano.cylocklite.account.ExternalData;
import drarano.cylocklite.util.CrashLog;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONException;

public class GDriveSyncService extends IntentService {
    /**
     * These fields hold per-run state. syncFileId is the Drive file being synced, or null when a
     * new one must be created. remoteModifiedMs is that file's modified time as found. retryCount
     * lets findSyncFile search once more after a Drive sync, and it is reset only in onCreate.
     */
    SharedPreferences prefs;
    GoogleApiClient apiClient;
    DriveId syncFileId;
    int retryCount;
    long remoteModifiedMs;

    public GDriveSyncService() {
        super("GDriveSyncService");
    }

    /**
     * Accounts are matched by secret, so the secret acts as an account's identity between the
     * local and cloud lists. The first match wins, and -1 means there is no match.
     */
    private int indexOfAccount(ArrayList<Account2> arr, String s) {
        for (int i = 0; i < arr.size(); i++) {
            if (arr.get(i).getSecret().equals(s))
                return i;
        }
        return -1;
    }

    private void runSync() {
        // A Drive sync is forced only when the last attempt was more than 120 * 1000 = 120000 ms
        // ago; for example, a run 90 s after the previous one skips it. The timestamp is written
        // before connecting, so a failed attempt also counts.
        long lastSyncTime = prefs.getLong(getString(R.string.pref_lastsync_timestamp), 0);
        long now = System.currentTimeMillis();
        boolean longAgo = ((now - lastSyncTime) > 120 * 1000);
        prefs.edit().putLong(getString(R.string.pref_lastsync_timestamp), now).apply();
        // sync_running stays true until finishSync, reportError or onDestroy clears it. The
        // waiting flag set during a delayed request ends here.
        prefs.edit().putBoolean(getString(R.string.pref_sync_running), true).apply();
        prefs.edit().putBoolean(getString(R.string.pref_sync_waiting), false).apply();
        ConnectionResult conResult = apiClient.blockingConnect();
        if (conResult.isSuccess()) {
            if (longAgo)
                Drive.DriveApi.requestSync(apiClient).await();
            findSyncFile();
        } else {
            reportError("GoogleApiClient connect failed.. Reason: " + conResult.getErrorMessage());
        }
    }

    /**
     * Both request methods only queue an intent, and the service handles queued intents one at a
     * time.
     */
    public static void requestSync(Context context) {
        Intent intent = new Intent(context, GDriveSyncService.class);
        intent.setAction("drarano.cylocklite.action.SYNC_APPDATA");
        context.startService(intent);
    }

    /**
     * The delay is applied in onHandleIntent by sleeping the worker thread, so it also holds back
     * any intents queued behind it.
     */
    public static void requestDelayedSync(Context context, long delayMs) {
        Intent intent = new Intent(context, GDriveSyncService.class);
        intent.setAction("drarano.cylocklite.action.SYNC_APPDATA");
        intent.putExtra("DELAY_SYNC_MS", delayMs);
        context.startService(intent);
    }

    /**
     * Clears the running flag and announces the error locally. Pending operations are not deleted,
     * so they remain in the database.
     */
    private void reportError(String errmsg) {
        CrashLog.reportError("GDriveSyncService", errmsg);
        prefs.edit().putBoolean(getString(R.string.pref_sync_running), false).apply();
        Intent intent = new Intent("drarano.cylocklite.BROADCAST_GDRIVE_SYNC_ERROR");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    /**
     * Replays local sync records in stored order onto accs, the list read from the cloud. The
     * record's opType picks the operation and accountId is the key for getAccount. For delete,
     * the extraData field is compared with account secrets.
     */
    private void applyPendingOps(ArrayList<Account2> accs) {

        AccountRecord[] arr = AccountDatabase.getSyncOps(getApplicationContext());
        if (arr != null && arr.length > 0) {
            Log.d("GDriveSyncService", "doSync() -- " + arr.length + " Sync OPs to apply");
            for (int i = 0; i < arr.length; i++) {
                Account2 a;
                switch (arr[i].opType) {
                    case 1: // insert
                        // Insert and update read the current local copy, so they carry the
                        // account's latest state rather than its state when the record was made.
                        // When getAccount returns null, the record is skipped.
                        a = AccountDatabase.getAccount(getApplicationContext(), arr[i].accountId);
                        if (a != null) {
                            // Image data is loaded before the account joins the list that toJson
                            // later writes out.
                            a.loadImageBase64();
                            accs.add(a);
                        }
                        break;
                    case 2: // update
                        a = AccountDatabase.getAccount(getApplicationContext(), arr[i].accountId);
                        if (a != null) {
                            // An update whose secret is not in the cloud list is dropped. The
                            // cloud sortOrder is kept, so an update never moves an account.
                            int idx = indexOfAccount(accs, a.getSecret());
                            if (idx >= 0) {
                                a.sortOrder = accs.get(idx).sortOrder;
                                a.loadImageBase64();
                                accs.set(idx, a);
                            }
                        }
                        break;
                    case 3: // delete
                        // Delete does not read the local database; it matches extraData against
                        // the cloud secrets.
                        int idx = indexOfAccount(accs, arr[i].extraData);
                        if (idx >= 0) {
                            accs.remove(idx);
                        }
                        break;
                    case 4: // reorder
                        // Reorder copies each local account's sortOrder onto the cloud entry it
                        // equals, then sorts by Account2's natural order. Cloud entries with no
                        // local match keep their old sortOrder.
                        ArrayList<Account2> newAccts = AccountDatabase.getAccounts(getApplicationContext());
                        for (Account2 na : newAccts) {
                            for (int j = 0; j < accs.size(); j++) {
                                if (na.equals(accs.get(j))) {
                                    accs.get(j).sortOrder = na.sortOrder;
                                    break;
                                }
                            }
                        }
                        Collections.sort(accs);
                        break;
                }
            }
            Log.d("GDriveSyncService", "doSync() -- Applied changes.. Saving " + accs.size() + " accounts");
            // Local data is replaced only when the cloud file's modified time differs from the one
            // stored after this device's last upload. For example, a stored 1000 and a remote 1000
            // means the cloud copy is this device's own last write, so the save is skipped.
            if (prefs.getLong(getString(R.string.pref_last_modified_syncfile), 0) != remoteModifiedMs) {
                saveAccounts(accs);
            }
            // The replayed records are deleted only after the upload commits. On failure they stay
            // in the database and are replayed again on a later run.
            if (exportAccountsToDrive(accs)) {
                finishSync(arr);
            } else {
                reportError("Export AppDB to cloud failed");
            }
        } else {
            Log.d("GDriveSyncService", "doSync() -- No changes to apply.. Saving " + accs.size() + " Cloud accounts: ");
            if (prefs.getLong(getString(R.string.pref_last_modified_syncfile), 0) != remoteModifiedMs) {
                saveAccounts(accs);
            }
            // With nothing pending, nothing is uploaded and no records are deleted.
            finishSync(null);
        }
    }

    /**
     * Given an array, this deletes those records and requests a Drive sync after the upload. The
     * running flag is cleared and the completion broadcast is sent in every case.
     */
    private void finishSync(AccountRecord [] arr) {
        if (arr != null) {
            int delc = AccountDatabase.deleteSyncOps(getApplicationContext(), arr);
            Log.d("GDriveSyncService", delc + " Ops deleted from DB");
            Drive.DriveApi.requestSync(apiClient).await();
        }
        prefs.edit().putBoolean(getString(R.string.pref_sync_running), false).apply();
        Intent intent = new Intent("drarano.cylocklite.BROADCAST_GDRIVE_SYNC_COMPLETE");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private void findSyncFile() {
        DriveFolder folder = Drive.DriveApi.getAppFolder(apiClient);
        // Results are sorted newest first, so if several files share the title, the most recently
        // modified one is used.
        SortOrder sortOrder = new SortOrder.Builder().addSortDescending(SortableField.MODIFIED_DATE).build();
        Query query = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE, "cylock-lite.data"))
                .setSortOrder(sortOrder)
                .build();
        DriveApi.MetadataBufferResult metaBufferResult = folder.queryChildren(apiClient, query).await();
        if (metaBufferResult.getStatus().isSuccess()) {
            Iterator<Metadata> it = metaBufferResult.getMetadataBuffer().iterator();
            if (it.hasNext()) {
                Metadata meta = it.next();
                syncFileId = meta.getDriveId();
                remoteModifiedMs = meta.getModifiedDate().getTime();
                // The metadata buffer is released on every path before the next step, which may
                // recurse.
                metaBufferResult.release();
                downloadSyncFile();
            } else {
                // When no file is found, the first miss asks Drive to sync and searches again. A
                // second miss, or a failed sync, treats the cloud as empty and creates a file from
                // local data, so retryCount limits this to one extra search.
                if (retryCount > 0) {
                    //try to export to a new sync file
                    syncFileId = null;
                    metaBufferResult.release();
                    exportToNewFile();
                } else {
                    metaBufferResult.release();
                    retryCount++;
                    Status r = Drive.DriveApi.requestSync(apiClient).await();
                    if (!r.isSuccess()) {
                        CrashLog.reportError("GDriveSyncService", "Sync error. Assume data is not there in cloud");
                        //try to export to a new sync file
                        syncFileId = null;
                        exportToNewFile();
                    } else {
                        findSyncFile();
                    }
                }
            }
        } else {
            reportError("Drive folder query failed");
        }
    }

    private void saveAccounts(ArrayList<Account2> accs) {
        AccountDatabase.saveAccounts(getApplicationContext(), accs);
        Intent intent = new Intent("drarano.cylocklite.BROADCAST_APPDB_UPDATED");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    private void downloadSyncFile() {
        // open the sync file read-only
        DriveApi.DriveContentsResult fileReadResult = syncFileId.asDriveFile().open(apiClient, DriveFile.MODE_READ_ONLY, null).await();
        if (!fileReadResult.getStatus().isSuccess()) {
            reportError("Failed opening DriveFile: " + fileReadResult.getStatus().getStatusMessage());
        } else {
            ArrayList<Account2> accs;
            DriveContents driveContents = fileReadResult.getDriveContents();
            try {
                // The parsed cloud list becomes the base that pending operations are replayed
                // onto. Contents opened read-only are discarded rather than committed.
                accs = ExternalData.readExport(getApplicationContext(), driveContents.getInputStream());
                driveContents.discard(apiClient);
                applyPendingOps(accs);
            } catch (IOException e) {
                // When reading throws IOException, the file is overwritten with local data.
                // syncFileId is still set at this point, so exportAccountsToDrive opens that same
                // file write-only instead of creating a new one.
                CrashLog.reportException("GDriveSyncService", e);
                driveContents.discard(apiClient);
                exportToNewFile();
                // The flag is cleared here as well because exportToNewFile ends without finishSync
                // when there is nothing to export.
                prefs.edit().putBoolean(getString(R.string.pref_sync_running), false).apply();
            }

        }
    }

    /**
     * Writes accs as JSON, either into fresh contents that become a new app-folder file, or into
     * the existing file opened write-only and then committed. On success it stores the file's
     * modified time in pref_last_modified_syncfile, which applyPendingOps compares with
     * remoteModifiedMs on the next run. It returns true only when the file was created or
     * committed; a failed metadata read after that does not change the result.
     */
    private boolean exportAccountsToDrive(ArrayList<Account2> accs) {
        try {
            DriveContents driveContents;
            if (syncFileId == null) {
                DriveApi.DriveContentsResult newContentsResult = Drive.DriveApi.newDriveContents(apiClient).await();
                if (!newContentsResult.getStatus().isSuccess()) {
                    CrashLog.reportError("GDriveSyncService", "exportAccountsToGdrive(): Error while trying to create new file contents");
                    return false;
                }
                driveContents = newContentsResult.getDriveContents();
                Log.d("GDriveSyncService", "SyncFileDriveId is null.. Created new drive contents");
            } else {
                // open the sync file write-only
                DriveApi.DriveContentsResult fileReadRes = syncFileId.asDriveFile().open(apiClient, DriveFile.MODE_WRITE_ONLY, null).await();
                if (!fileReadRes.getStatus().isSuccess()) {
                    CrashLog.reportError("GDriveSyncService", "exportAccountsToGdrive(): failed to open syncFile");
                    return false;
                }
                driveContents = fileReadRes.getDriveContents();
                Log.d("GDriveSyncService", "Obtained existing drive contents");
            }
            String gdrivedata = ExternalData.toJson(getApplicationContext(), accs, true);
            PrintWriter writer = new PrintWriter(new BufferedOutputStream(driveContents.getOutputStream()));
            writer.write(gdrivedata);
            // Closing the writer flushes the buffered bytes into the contents stream, which must
            // happen before createFile or commit.
            writer.close();
            boolean fileCommitted = false;
            if (syncFileId == null) {
                MetadataChangeSet meta = new MetadataChangeSet.Builder()
                        .setTitle("cylock-lite.data")
                        .setMimeType("text/plain")
                        .build();
                DriveFolder.DriveFileResult fc = Drive.DriveApi.getAppFolder(apiClient).createFile(apiClient, meta, driveContents).await();
                if (!fc.getStatus().isSuccess()) {
                    CrashLog.reportError("GDriveSyncService", "Error while trying to create the file");
                    fileCommitted = false;
                } else {
                    Log.d("GDriveSyncService", "New sync file created on GDrive");
                    fileCommitted = true;

                    DriveResource.MetadataResult meta2 = fc.getDriveFile().getMetadata(apiClient).await();
                    if (meta2.getStatus().isSuccess()) {
                        long modifiedTime = meta2.getMetadata().getModifiedDate().getTime();
                        prefs.edit().putLong(getString(R.string.pref_last_modified_syncfile), modifiedTime).apply();
                    }
                }
            } else {
                Status commitStatus = driveContents.commit(apiClient, null).await();
                if (!commitStatus.isSuccess()) {
                    CrashLog.reportError("GDriveSyncService", "exportAccountsToGdrive(): Commit failed. " + commitStatus.getStatusMessage());
                    fileCommitted = false;
                } else {
                    fileCommitted = true;
                    DriveResource.MetadataResult meta2 = syncFileId.asDriveFile().getMetadata(apiClient).await();
                    if (meta2.getStatus().isSuccess()) {
                        long modifiedTime = meta2.getMetadata().getModifiedDate().getTime();
                        prefs.edit().putLong(getString(R.string.pref_last_modified_syncfile), modifiedTime).apply();
                    }
                }
            }

            return fileCommitted;
        } catch (JSONException e) {
            CrashLog.reportException("GDriveSyncService", e);
        }

        return false;

    }

    /**
     * Uploads the whole local database and is used when no readable cloud file exists. With no
     * accounts and no pending records it does nothing and sends no broadcast. After a successful
     * upload the pending records are deleted, since the upload already reflects local state.
     */
    private void exportToNewFile () {
        Log.d("GDriveSyncService", "exporting AppDB to new cloud file");
        ArrayList<Account2> accs = AccountDatabase.getAccounts(getApplicationContext());
        AccountRecord [] arr = AccountDatabase.getSyncOps(getApplicationContext());
        if ((arr != null && arr.length > 0) || (accs.size() > 0)) {
            if (exportAccountsToDrive(accs)) {
                finishSync(arr);
            } else {
                reportError("Export AppDB to cloud failed");
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // A stored account name pins the Drive account; an empty or missing name falls back to the
        // client's default account.
        String accName = prefs.getString(getString(R.string.pref_sync_gdrive_account), null);
        GoogleApiClient.Builder apiBuilder = new GoogleApiClient.Builder(this)
                .addApi(Drive.API)
                .addScope(Drive.SCOPE_FILE)
                .addScope(Drive.SCOPE_APPFOLDER);
        if (accName != null && !accName.isEmpty()) {
            apiBuilder.setAccountName(accName);
        } else {
            apiBuilder.useDefaultAccount();
        }
        apiClient = apiBuilder.build();
        retryCount = 0;
    }

    @Override
    public void onDestroy() {
        // Clearing the running flag here means a service that stops, even after a run that ended
        // early, does not leave the flag set.
        prefs.edit().putBoolean(getString(R.string.pref_sync_running), false).apply();
        if (apiClient != null) {
            apiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This runs on the IntentService worker thread, which is what allows runSync to block on
        // connect and await.
        if (intent != null) {
            final String action = intent.getAction();
            if ("drarano.cylocklite.action.SYNC_APPDATA".equals(action)) {
                if (intent.hasExtra("DELAY_SYNC_MS")){
                    /* Wait for the requested delay before syncing */
                    prefs.edit().putBoolean(getString(R.string.pref_sync_waiting), true).apply();
                    // The 1000 default never applies because hasExtra was checked first. An
                    // interrupted sleep still goes on to sync.
                    long delayMs = intent.getLongExtra("DELAY_SYNC_MS", 1000);
                    try {
                        Thread.sleep(delayMs);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                runSync();
            }
        }
    }
}
