// Stand-in for Google Play services' DriveFile: a file of the local Drive replacement, opened
// for reading, or for writing contents that replace it on commit.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class DriveFile implements DriveResource {
    public static final int MODE_READ_ONLY = 268435456;
    public static final int MODE_WRITE_ONLY = 536870912;

    public interface DownloadProgressListener {
        void onProgress(long bytesDownloaded, long bytesExpected);
    }

    private final File file;

    DriveFile(File file) {
        this.file = file;
    }

    public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode,
            DownloadProgressListener listener) {
        try {
            DriveContents contents;
            if (mode == MODE_READ_ONLY) {
                contents = new DriveContents(file, new FileInputStream(file));
                // The listener is called once, right away, with the full length for both counts;
                // Play services reports progress while it downloads.
                if (listener != null) {
                    listener.onProgress(file.length(), file.length());
                }
            } else {
                contents = new DriveContents(file, File.createTempFile("contents", null, file.getParentFile().getParentFile()));
            }
            return new PendingResult<>(new DriveApi.DriveContentsResult(new Status(0, null), contents));
        } catch (IOException e) {
            return new PendingResult<>(new DriveApi.DriveContentsResult(new Status(8, e.getMessage()), null));
        }
    }

    @Override
    public PendingResult<MetadataResult> getMetadata(GoogleApiClient client) {
        if (!file.isFile()) {
            return new PendingResult<>(new MetadataResult(new Status(8, "No Drive file " + file.getName()), null));
        }
        return new PendingResult<>(new MetadataResult(new Status(0, null), new Metadata(file)));
    }
}
