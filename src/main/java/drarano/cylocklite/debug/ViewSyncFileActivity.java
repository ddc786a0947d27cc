/*
 * Connects a Drive client, requests a Drive sync, then queries the app folder for files titled
 * "cylock-lite.data". It logs metadata for each match and reads the most recently modified one
 * into a text view on a background task. Control runs in this order: onStart connects, onConnected
 * calls requestDriveSync, its callback runs querySyncFile, and the query callback starts
 * ReadSyncFileTask. driveId and fileName are set by the query callback and read by the task. The
 * task posts UI updates through handler because it reads on a worker thread.
 */
package drarano.cylocklite.debug;

import android.content.IntentSender;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.query.SortableField;
import com.google.android.gms.drive.query.SortOrder;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.common.api.GoogleApiClient;

import drarano.cylocklite.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Iterator;

public class ViewSyncFileActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener
{
    TextView contentText;
    TextView statusText;
    TextView logText;
    TextView fileInfoText;
    private GoogleApiClient apiClient;
    DriveId driveId;
    String fileName;
    /**
     * This counts calls to requestDriveSync. querySyncFile asks for another sync only while it is
     * still 0, so a missing file cannot cause repeated sync requests.
     */
    int syncRequestCount;
    /**
     * The handler is created in onCreate on the main thread, so runnables posted to it from the
     * background task run on the UI thread.
     */
    Handler handler;

    /**
     * The task returns an error message or null; onPostExecute shows only a non-null message in
     * statusText. onPreExecute shows the file name and id before reading starts.
     */
    private class ReadSyncFileTask extends AsyncTask<Void, Void, String>
    {
        protected String readFile(Void... param)
        {
            // The blocking await is acceptable only because this runs in doInBackground. driveId
            // must already be set by querySyncFile.
            DriveApi.DriveContentsResult contentsOpenedResult
                    = driveId.asDriveFile().open(apiClient, DriveFile.MODE_READ_ONLY, null).await();

            if(!contentsOpenedResult.getStatus().isSuccess())
                return "Failed opening DriveFile: "+contentsOpenedResult.getStatus().getStatusMessage();

            DriveContents contents = contentsOpenedResult.getDriveContents();

            BufferedReader reader = new BufferedReader(new InputStreamReader(contents.getInputStream()));
            StringBuilder builder = new StringBuilder();
            String line;
            try
            {
                // Every line is given a trailing newline, so an empty file yields "" and a
                // one-line file yields that line plus "\n".
                while ((line = reader.readLine()) != null)
                {
                    builder.append(line);
                    builder.append("\n");
                }

                final String content = builder.toString();
                // update UI on main thread
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        contentText.setText(content);
                        contentText.setVisibility(View.VISIBLE);
                        statusText.setVisibility(View.GONE);
                    }
                });
            }
            catch (IOException e)
            {
                // An I/O error returns its message to onPostExecute, and the content view is not
                // made visible.
                return e.getMessage();
            }
            finally
            {
                // This releases the opened contents on every path out of the try, including the
                // error return.
                contents.discard(apiClient);
            }
            // Null signals success, so showError leaves statusText unchanged.
            return null;
        }
        protected void showError(String message)
        {
            if(message!=null)
                statusText.setText(message);
        }

        @Override
        protected String doInBackground(Void... params)
        {
            return readFile(params);
        }

        @Override
        protected void onPostExecute(String errorMsg)
        {
            showError(errorMsg);
        }

        @Override
        protected void onPreExecute()
        {
            fileInfoText.setText("Filename: "+fileName+"\n"+driveId.toString());
        }
    }

    @Override
    public void onConnectionSuspended(int i)
    {
        log("Connect to googleApiClient suspended");
    }

    @Override
    public void onConnected(Bundle connectionHint)
    {
        log("Connect to googleApiClient success");

        // contentText is made VISIBLE only after ReadSyncFileTask posts the file text. Because
        // onStart reconnects on every start, this check prevents a reconnect from reloading
        // content that is already shown.
        if(contentText.getVisibility() == View.GONE)
            requestDriveSync();
    }

    @Override
    public void onConnectionFailed(@android.support.annotation.NonNull ConnectionResult result)
    {
        log("Connect to googleApiClient failed");

        // A failure with a resolution launches it using request code 4000; otherwise the error
        // dialog for the error code is shown.
        if(result.hasResolution())
        {
            try
            {
                result.startResolutionForResult(this, 4000);
            }
            catch (IntentSender.SendIntentException e)
            {}
        }
        else
        {
            GoogleApiAvailability.getInstance().getErrorDialog(this,
                    result.getErrorCode(), 0).show();
        }
    }

    /**
     * This appends to logText, so logText must be assigned before any log call, as onCreate does
     * before its first one.
     */
    void log(String msg)
    {
        logText.append("\n"+msg);
    }

    void requestDriveSync()
    {
        log("Requesting drive sync");
        // The count is incremented before the request, so querySyncFile then sees a non-zero count
        // and will not ask for another sync.
        syncRequestCount++;

        Drive.DriveApi.requestSync(apiClient).setResultCallback(new ResultCallback<Status>()
        {
            @Override
            public void onResult(Status status)
            {
                if(!status.isSuccess())
                    log("Sync error");
                // The query runs even after a failed sync, so files Drive already knows about can
                // still be found.
                querySyncFile();
            }
        });
    }

    void querySyncFile()
    {
        DriveFolder appFolder
                = Drive.DriveApi.getAppFolder(apiClient);

        // Sorting newest-modified first makes the first result the latest copy when several files
        // share the title.
        SortOrder sortOrder = new SortOrder.Builder()
                .addSortDescending(SortableField.MODIFIED_DATE)
                .build();

        Query newQuery = new Query.Builder()
                .addFilter(Filters.eq(SearchableField.TITLE, "cylock-lite.data"))
                .setSortOrder(sortOrder).build();

        appFolder.queryChildren(apiClient, newQuery).setResultCallback(new ResultCallback<DriveApi.MetadataBufferResult>()
        {
            @Override
            public void onResult(DriveApi.MetadataBufferResult filesResult)
            {
                if(filesResult.getStatus().isSuccess())
                {
                    Iterator<Metadata> metadataBufferIterator = filesResult.getMetadataBuffer().iterator();

                    // An empty result requests a sync only if none has been requested yet;
                    // otherwise it just logs that the file is missing.
                    if(!metadataBufferIterator.hasNext())
                    {
                        if(syncRequestCount>0)
                            ViewSyncFileActivity.this.log("Sync file not found on Drive.");
                        else
                        {
                            log("Sync file not found on Drive. Requesting Sync");
                            ViewSyncFileActivity.this.requestDriveSync();
                        }
                    }
                    else
                    {
                        int i = 0;
                        while(metadataBufferIterator.hasNext())
                        {
                            Metadata meta = metadataBufferIterator.next();
                            // Only the first, most recently modified match is kept for reading,
                            // while every match is logged. For example, three matches produce
                            // three metadata blocks and "3 files queried", and then the first one
                            // is read.
                            if(i == 0)
                            {
                                driveId = meta.getDriveId();
                                fileName = meta.getTitle();
                            }

                            ViewSyncFileActivity.this.log("Filename: " + meta.getTitle());
                            // Dates use day-month-year with a 12-hour clock and an AM/PM marker.
                            SimpleDateFormat sdf
                                    = new SimpleDateFormat("dd-MM-yyyy h:mm a");
                            log("Created on: " + sdf.format(meta.getCreatedDate()));
                            log("Modified on: " + sdf.format(meta.getModifiedDate()));
                            log("DriveID: " + meta.getDriveId());

                            ++i;
                        }

                        ViewSyncFileActivity.this.log(String.valueOf(i) + " files queried");

                        // The task starts only after driveId and fileName are set, because
                        // onPreExecute and readFile read both.
                        new ReadSyncFileTask().execute();
                    }
                }

                filesResult.release(); //release metadataBuffer
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_sync_file);

        handler = new Handler();
        logText = findViewById(R.id.viewsync_log);
        statusText = findViewById(R.id.viewsync_status);
        fileInfoText = findViewById(R.id.fileInfo);
        fileInfoText.setText("-");
        contentText = findViewById(R.id.textView);

        statusText.setText("Loading sync file from Google drive...");

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String accountName
                = sp.getString(getString(R.string.pref_sync_gdrive_account), null);

        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this)
                .addApi(Drive.API)
                .addScope(Drive.SCOPE_FILE)
                .addScope(Drive.SCOPE_APPFOLDER)
                .addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);

        // A non-empty account name stored in preferences selects that account; a missing or empty
        // value falls back to the default account.
        if(accountName != null && !accountName.isEmpty())
        {
            log("Syncing using account name "+accountName);
            builder.setAccountName(accountName);
        }
        else
        {
            log("Account not found. Trying setDefaultAccount()");
            builder.useDefaultAccount();
        }

        apiClient = builder.build();
        syncRequestCount = 0;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Connecting here, and disconnecting in onStop, ties the client to the visible lifetime;
        // onConnected then starts the sync flow.
        apiClient.connect();
    }

    @Override
    protected void onStop()
    {
        if (apiClient != null)
            apiClient.disconnect();
        super.onStop();
    }
}
