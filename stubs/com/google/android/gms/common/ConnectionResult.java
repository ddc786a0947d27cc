// Stand-in for Google Play services' ConnectionResult: the outcome of a GoogleApiClient
// connect in the local Drive stand-in. Sign-in is not rebuilt, so no error has a resolution.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    /** No account was named and the device holds no "com.google" account. */
    public static final int SIGN_IN_REQUIRED = 4;
    /** The named account is not a "com.google" account on this device. */
    public static final int INVALID_ACCOUNT = 5;

    private final int errorCode;
    private final String errorMessage;

    public ConnectionResult(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public boolean isSuccess() {
        return errorCode == SUCCESS;
    }

    public boolean hasResolution() {
        return false;
    }

    /** Nothing to start: no error of this stand-in has a resolution. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
