// Stand-in for Google Play services' SearchableField: the fields a Filter can test.
package com.google.android.gms.drive.query;

public final class SearchableField {
    public static final String TITLE = "title";

    private SearchableField() {
    }
}
