// Stand-in for Google Play services' Query: selects files of the local Drive replacement by its
// filters and puts them in its sort order.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Query {

    public static class Builder {
        private final ArrayList<Filter> filters = new ArrayList<>();
        private SortOrder sortOrder;

        public Builder addFilter(Filter filter) {
            filters.add(filter);
            return this;
        }

        public Builder setSortOrder(SortOrder sortOrder) {
            this.sortOrder = sortOrder;
            return this;
        }

        public Query build() {
            return new Query(filters, sortOrder);
        }
    }

    private final ArrayList<Filter> filters;
    private final SortOrder sortOrder;

    private Query(ArrayList<Filter> filters, SortOrder sortOrder) {
        this.filters = new ArrayList<>(filters);
        this.sortOrder = sortOrder;
    }

    /** The files that pass every filter, in sort order. Used by DriveFolder.queryChildren. */
    public List<Metadata> select(List<Metadata> files) {
        ArrayList<Metadata> found = new ArrayList<>();
        for (Metadata file : files) {
            boolean passes = true;
            for (Filter filter : filters) {
                passes = passes && filter.matches(file);
            }
            if (passes) {
                found.add(file);
            }
        }
        if (sortOrder != null) {
            Collections.sort(found, sortOrder);
        }
        return found;
    }

    /** The value of a field (SearchableField / SortableField) of a file. */
    @SuppressWarnings("rawtypes")
    static Comparable valueOf(Metadata file, String field) {
        if (SearchableField.TITLE.equals(field)) {
            return file.getTitle();
        }
        return file.getModifiedDate();
    }
}
