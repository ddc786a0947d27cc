// Stand-in for Google Play services' Metadata: what the local Drive replacement knows of a file,
// taken from its name (<created time in ms>-<title>) and its modified time.
package com.google.android.gms.drive;

import java.io.File;
import java.util.Date;

public class Metadata {
    private final DriveId driveId;
    private final String title;
    private final Date createdDate;
    private final Date modifiedDate;

    Metadata(File file) {
        String name = file.getName();
        int dash = name.indexOf('-');
        driveId = new DriveId(file);
        title = name.substring(dash + 1);
        createdDate = new Date(dash > 0 ? Long.parseLong(name.substring(0, dash)) : file.lastModified());
        modifiedDate = new Date(file.lastModified());
    }

    public Date getCreatedDate() {
        return createdDate;
    }

    public DriveId getDriveId() {
        return driveId;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public String getTitle() {
        return title;
    }
}
