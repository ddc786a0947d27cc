// Stand-in for Google Play services' GoogleApiAvailability: its error dialog is a plain
// dialog that tells the error code.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setTitle("Google Play services")
                .setMessage("Connection failed, error code " + errorCode)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
