// Stand-in for Google Play services' Status: the outcome of a call to the local Drive stand-in.
package com.google.android.gms.common.api;

public class Status {
    private final int statusCode;
    private final String statusMessage;

    /** statusCode 0 is success; the Drive stand-in fails with 8 (internal error). */
    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public boolean isSuccess() {
        return statusCode == 0;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
