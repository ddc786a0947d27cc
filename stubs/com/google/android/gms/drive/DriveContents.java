// Stand-in for Google Play services' DriveContents: read straight from a file of the local
// Drive replacement, or written to a file of their own that a commit moves into place.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DriveContents {
    /** The Drive file these contents belong to; null for new contents. */
    private final File file;
    /** Where written contents wait for the commit; null when opened for reading. */
    private final File written;
    private final InputStream input;
    private final OutputStream output;

    DriveContents(File file, InputStream input) {
        this.file = file;
        this.written = null;
        this.input = input;
        this.output = null;
    }

    DriveContents(File file, File written) throws FileNotFoundException {
        this.file = file;
        this.written = written;
        this.input = null;
        this.output = new FileOutputStream(written);
    }

    public InputStream getInputStream() {
        return input;
    }

    public OutputStream getOutputStream() {
        return output;
    }

    public void discard(GoogleApiClient client) {
        close();
        if (written != null) {
            written.delete();
        }
    }

    /** Replaces the file's contents with what was written. Changes to the metadata are not made. */
    public PendingResult<Status> commit(GoogleApiClient client, MetadataChangeSet changes) {
        return new PendingResult<>(commitTo(file));
    }

    Status commitTo(File target) {
        close();
        if (written == null || !written.renameTo(target)) {
            return new Status(8, "Cannot write the Drive file " + target.getName());
        }
        return new Status(0, null);
    }

    private void close() {
        try {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
        } catch (IOException e) {
            // nothing is lost: the contents were read, or written before the commit
        }
    }
}
