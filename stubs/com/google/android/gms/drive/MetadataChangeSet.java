// Stand-in for Google Play services' MetadataChangeSet: the title of a file that the local Drive
// replacement creates. Files there keep no MIME type.
package com.google.android.gms.drive;

public class MetadataChangeSet {

    public static class Builder {
        private String title;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(title);
        }
    }

    private final String title;

    private MetadataChangeSet(String title) {
        this.title = title;
    }

    String getTitle() {
        return title;
    }
}
