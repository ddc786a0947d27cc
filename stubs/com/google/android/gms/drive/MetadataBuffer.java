// Stand-in for Google Play services' MetadataBuffer: the files a query of the local Drive
// replacement found, emptied when its result is released.
package com.google.android.gms.drive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MetadataBuffer implements Iterable<Metadata> {
    private final ArrayList<Metadata> items;

    MetadataBuffer(List<Metadata> items) {
        this.items = new ArrayList<>(items);
    }

    @Override
    public Iterator<Metadata> iterator() {
        return items.iterator();
    }

    void release() {
        items.clear();
    }
}
