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
import com.google.android.gms.common.api.g;
import com.google.android.gms.common.b_2;
import com.google.android.gms.common.d;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.a_2;
import com.google.android.gms.drive.e;
import com.google.android.gms.drive.i;
import com.google.android.gms.drive.query.f;

import drarano.cylocklite.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Iterator;

public class ViewSyncFileActivity extends AppCompatActivity implements com.google.android.gms.common.api.c.b,
        com.google.android.gms.common.api.c.c_2
{
    TextView contentText;
    TextView statusText;
    TextView logText;
    TextView fileInfoText;
    private com.google.android.gms.common.api.c apiClient;
    DriveId driveId;
    String fileName;
    int syncRequestCount;
    Handler handler;

    private class ReadSyncFileTask extends AsyncTask<Void, Void, String>
    {
        /**
         * Runs on the AsyncTask worker thread. It returns null on success, otherwise a message for
         * statusText.
         */
        protected String readFile(Void... param)
        {
            // 268435456: read-only open mode
            com.google.android.gms.drive.b.a contentsOpenedResult
                    = driveId.a().a(apiClient, 268435456, null).a();

            if(!contentsOpenedResult.b().d())
                return "Failed opening DriveFile: "+contentsOpenedResult.b().c();

            com.google.android.gms.drive.c contents = contentsOpenedResult.c();

            BufferedReader reader = new BufferedReader(new InputStreamReader(contents.b()));
            StringBuilder builder = new StringBuilder();
            String line;
            try
            {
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
                // getMessage() may be null, and showError then leaves statusText unchanged.
                return e.getMessage();
            }
            finally
            {
                // Runs on success, on IOException and before either return, so contents are always
                // handed back.
                contents.a(apiClient);
            }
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
    public void a(int i)
    {
        log("Connect to googleApiClient suspended");
    }

    @Override
    public void a(Bundle connectionHint)
    {
        log("Connect to googleApiClient success");

        // Once ReadSyncFileTask has made the content visible, a reconnect (for example onStart
        // after onStop) does not sync and reload again.
        if(contentText.getVisibility() == View.GONE)
            requestDriveSync();
    }

    @Override
    public void a(@android.support.annotation.NonNull b_2 result)
    {
        log("Connect to googleApiClient failed");

        if(result.a())
        {
            try
            {
                // A SendIntentException is ignored, leaving only the log line above.
                result.a(this, 4000);
            }
            catch (IntentSender.SendIntentException e)
            {}
        }
        else
        {
            d.a().a(this,
                    result.c(), 0).show();
        }
    }

    void log(String msg)
    {
        logText.append("\n"+msg);
    }

    void requestDriveSync()
    {
        log("Requesting drive sync");
        // querySyncFile checks this count, so that an empty result after a sync does not start
        // another sync.
        syncRequestCount++;

        a_2.h.c(apiClient).a(new g<Status>()
        {
            @Override
            public void a(Status status)
            {
                if(!status.d())
                    log("Sync error");
                // The query runs even when the sync reports an error, so whatever copy is already
                // available is still looked up.
                querySyncFile();
            }
        });
    }

    void querySyncFile()
    {
        e driveResourceClient
                = a_2.h.b(apiClient);

        com.google.android.gms.drive.query.e sortOrder = new com.google.android.gms.drive.query.e.a()
                .a(f.c)
                .a();

        com.google.android.gms.drive.query.c newQuery = new com.google.android.gms.drive.query.c.a()
                .a(com.google.android.gms.drive.query.b.a(com.google.android.gms.drive.query.d.a, "cylock-lite.data"))
                .a(sortOrder).a();

        driveResourceClient.a(apiClient, newQuery).a(new g<com.google.android.gms.drive.b.b_2>()
        {
            @Override
            public void a(com.google.android.gms.drive.b.b_2 filesResult)
            {
                if(filesResult.b().d())
                {
                    Iterator<i> metadataBufferIterator = filesResult.c().iterator();

                    if(!metadataBufferIterator.hasNext())
                    {
                        // With a sync already requested, a missing file is only logged. This stops
                        // requestDriveSync and querySyncFile from calling each other without end.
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
                        // Only the first result in sortOrder is kept for reading, and later
                        // matches are only logged.
                        int i = 0;
                        while(metadataBufferIterator.hasNext())
                        {
                            i meta = metadataBufferIterator.next();
                            if(i == 0)
                            {
                                driveId = meta.b();
                                fileName = meta.d();
                            }

                            ViewSyncFileActivity.this.log("Filename: " + meta.d());
                            // A 12-hour clock with an AM/PM marker, in the device's default locale
                            // and time zone.
                            SimpleDateFormat sdf
                                    = new SimpleDateFormat("dd-MM-yyyy h:mm a");
                            log("Created on: " + sdf.format(meta.a()));
                            log("Modified on: " + sdf.format(meta.c()));
                            log("DriveID: " + meta.b());

                            ++i;
                        }

                        ViewSyncFileActivity.this.log(String.valueOf(i) + " files queried");

                        // Started after driveId and fileName are set, because the task reads both
                        // fields.
                        new ReadSyncFileTask().execute();
                    }
                }

                // Runs whether or not the query succeeded. The iterator must not be used after
                // this.
                filesResult.a(); //release metadataBuffer
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_sync_file);

        // Created on the main thread, so posts from ReadSyncFileTask run where views may be
        // touched.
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

        com.google.android.gms.common.api.c.a builder = new com.google.android.gms.common.api.c.a(this)
                .a(a_2.f)
                .a(a_2.b)
                .a(a_2.c)
                .a((com.google.android.gms.common.api.c.b) this);

        // A missing or empty stored account falls back to the other builder call.
        if(accountName != null && !accountName.isEmpty())
        {
            log("Syncing using account name "+accountName);
            builder.a(accountName);
        }
        else
        {
            log("Account not found. Trying setDefaultAccount()");
            builder.a();
        }

        apiClient = builder.c();
        // No sync has been requested yet, so the first empty query is allowed to request one.
        syncRequestCount = 0;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // apiClient is built in onCreate, which always runs before onStart, so it is not null
        // here.
        apiClient.e();
    }

    @Override
    protected void onStop()
    {
        if (apiClient != null)
            apiClient.g();
        super.onStop();
    }
}
