// Stand-in for Google Play services' vision Barcode: the format constant the app asks for.
package com.google.android.gms.vision.barcode;

public class Barcode {
    public static final int QR_CODE = 256;
}
