// Stand-in for Google Play services' SortableField: the fields a SortOrder can sort by.
package com.google.android.gms.drive.query;

public final class SortableField {
    public static final String MODIFIED_DATE = "modifiedDate";

    private SortableField() {
    }
}
