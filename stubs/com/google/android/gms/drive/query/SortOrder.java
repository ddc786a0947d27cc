// Stand-in for Google Play services' SortOrder: the order of the files a Query finds.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.ArrayList;
import java.util.Comparator;

public class SortOrder implements Comparator<Metadata> {

    public static class Builder {
        private final ArrayList<String> descending = new ArrayList<>();

        public Builder addSortDescending(String field) {
            descending.add(field);
            return this;
        }

        public SortOrder build() {
            return new SortOrder(descending);
        }
    }

    private final ArrayList<String> descending;

    private SortOrder(ArrayList<String> descending) {
        this.descending = new ArrayList<>(descending);
    }

    /** Greatest value first, field by field (e.g. newest modified first). */
    @Override
    @SuppressWarnings("unchecked")
    public int compare(Metadata a, Metadata b) {
        for (String field : descending) {
            int c = Query.valueOf(b, field).compareTo(Query.valueOf(a, field));
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }
}
