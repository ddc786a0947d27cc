// Stand-in for Google Play services' DriveId: names a file of the local Drive replacement.
package com.google.android.gms.drive;

import java.io.File;

public class DriveId {
    private final File file;

    DriveId(File file) {
        this.file = file;
    }

    public DriveFile asDriveFile() {
        return new DriveFile(file);
    }

    @Override
    public String toString() {
        return "DriveId:" + file.getParentFile().getName() + "/" + file.getName();
    }
}
