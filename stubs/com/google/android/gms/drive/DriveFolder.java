// Stand-in for Google Play services' DriveFolder: a folder of the local Drive replacement.
// Each Drive file in it is a file named <created time in ms>-<title>.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.query.Query;

import java.io.File;
import java.util.ArrayList;

public class DriveFolder {

    public static class DriveFileResult {
        private final Status status;
        private final DriveFile file;

        DriveFileResult(Status status, DriveFile file) {
            this.status = status;
            this.file = file;
        }

        public Status getStatus() {
            return status;
        }

        public DriveFile getDriveFile() {
            return file;
        }
    }

    private final File dir;

    DriveFolder(File dir) {
        this.dir = dir;
    }

    /**
     * The client goes unused, so an unconnected one raises nothing, unlike Play services, which
     * throws IllegalStateException.
     */
    public PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient client, Query query) {
        ArrayList<Metadata> children = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                children.add(new Metadata(file));
            }
        }
        MetadataBuffer buffer = new MetadataBuffer(query.select(children));
        return new PendingResult<>(new DriveApi.MetadataBufferResult(new Status(0, null), buffer));
    }

    /**
     * Only the title is kept from changes; the MIME type and other metadata that Play services
     * records are dropped.
     */
    public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changes,
            DriveContents contents) {
        dir.mkdirs();
        long created = System.currentTimeMillis();
        File file = new File(dir, created + "-" + changes.getTitle());
        while (file.exists()) {
            created++;
            file = new File(dir, created + "-" + changes.getTitle());
        }
        Status status = contents.commitTo(file);
        if (!status.isSuccess()) {
            return new PendingResult<>(new DriveFileResult(status, null));
        }
        // a new file is modified when it is created
        file.setLastModified(created);
        return new PendingResult<>(new DriveFileResult(status, new DriveFile(file)));
    }
}
