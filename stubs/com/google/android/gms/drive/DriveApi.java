// Stand-in for Google Play services' DriveApi, on the local Drive replacement: the app folder of
// a connected GoogleApiClient is <files dir>/drive/<account name>/, and contents being written
// wait in <files dir>/drive/ until they are committed into it.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.IOException;

public class DriveApi {

    public static class DriveContentsResult {
        private final Status status;
        private final DriveContents contents;

        DriveContentsResult(Status status, DriveContents contents) {
            this.status = status;
            this.contents = contents;
        }

        public Status getStatus() {
            return status;
        }

        public DriveContents getDriveContents() {
            return contents;
        }
    }

    public static class MetadataBufferResult {
        private final Status status;
        private final MetadataBuffer buffer;

        MetadataBufferResult(Status status, MetadataBuffer buffer) {
            this.status = status;
            this.buffer = buffer;
        }

        public Status getStatus() {
            return status;
        }

        public MetadataBuffer getMetadataBuffer() {
            return buffer;
        }

        public void release() {
            buffer.release();
        }
    }

    static File appFolder(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return new File(new File(client.getContext().getFilesDir(), "drive"), client.getAccountName());
    }

    /** New contents for DriveFolder.createFile, written to a file of their own until then. */
    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        File root = appFolder(client).getParentFile();
        try {
            root.mkdirs();
            DriveContents contents = new DriveContents(null, File.createTempFile("contents", null, root));
            return new PendingResult<>(new DriveContentsResult(new Status(0, null), contents));
        } catch (IOException e) {
            return new PendingResult<>(new DriveContentsResult(new Status(8, e.getMessage()), null));
        }
    }

    public DriveFolder getAppFolder(GoogleApiClient client) {
        return new DriveFolder(appFolder(client));
    }

    /** The folder on this device is the Drive itself, so there is nothing to fetch: the sync
     * succeeds when the app folder is there or can be made. */
    public PendingResult<Status> requestSync(GoogleApiClient client) {
        File folder = appFolder(client);
        if (folder.isDirectory() || folder.mkdirs()) {
            return new PendingResult<>(new Status(0, null));
        }
        return new PendingResult<>(new Status(8, "Cannot make the app folder " + folder));
    }
}
