// Stand-in for Google Play services' vision BarcodeDetector: a plain stand-in that reports
// itself operational, so the app takes its own BarcodeCaptureActivity for scanning.
package com.google.android.gms.vision.barcode;

import android.content.Context;

public class BarcodeDetector {

    public static class Builder {

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }

    private BarcodeDetector() {
    }

    public boolean isOperational() {
        return true;
    }
}
