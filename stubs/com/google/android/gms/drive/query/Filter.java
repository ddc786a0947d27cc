// Stand-in for Google Play services' Filter: a field of a file of the local Drive replacement
// must equal a value.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

public class Filter {
    private final String field;
    private final Object value;

    Filter(String field, Object value) {
        this.field = field;
        this.value = value;
    }

    boolean matches(Metadata file) {
        return value.equals(Query.valueOf(file, field));
    }
}
