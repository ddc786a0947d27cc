// Stand-in for Google Play services' DriveResource: a file of the local Drive replacement.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

/**
 * Only getMetadata is declared; Play services' DriveResource also updates metadata and adds change
 * listeners.
 */
public interface DriveResource {

    class MetadataResult {
        private final Status status;
        private final Metadata metadata;

        MetadataResult(Status status, Metadata metadata) {
            this.status = status;
            this.metadata = metadata;
        }

        public Status getStatus() {
            return status;
        }

        public Metadata getMetadata() {
            return metadata;
        }
    }

    PendingResult<MetadataResult> getMetadata(GoogleApiClient client);
}
