// Stand-in for Google Play services' Filters: makes the filters of a Query.
package com.google.android.gms.drive.query;

public final class Filters {

    private Filters() {
    }

    public static Filter eq(String field, String value) {
        return new Filter(field, value);
    }
}
