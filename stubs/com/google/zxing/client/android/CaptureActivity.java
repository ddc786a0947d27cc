/*
 * Stand-in for zxing's scanner screen (com.google.zxing.client.android.CaptureActivity of the
 * zxing Android app), which no registry serves. It has no preview: it takes a picture through the
 * camera app and reads the QR code in it with zxing core, through BarcodeCaptureActivity's
 * decoder. It finishes with RESULT_OK and the text in the "barcode" extra, RESULT_CANCELED when
 * the picture is cancelled, and RESULT_NO_CODE when no QR code is found or the camera cannot be
 * used.
 */
package com.google.zxing.client.android;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import drarano.cylock.cylocklib.codescanner.BarcodeCaptureActivity;

import java.io.File;

public class CaptureActivity extends Activity {
    public static final int RESULT_NO_CODE = 2;

    private static final int REQUEST_PICTURE = 1;
    private static final int REQUEST_CAMERA_PERMISSION = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);

        if(savedInstanceState == null) {
            if(Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            } else {
                takePicture();
            }
        }
    }

    // Null when external storage is missing; the camera app's small "data" picture is read then.
    private File pictureFile() {
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return dir != null ? new File(dir, "zxingscan.jpg") : null;
    }

    private void takePicture() {
        try {
            startActivityForResult(BarcodeCaptureActivity.cameraIntent(this, pictureFile()), REQUEST_PICTURE);
        } catch(ActivityNotFoundException e) {
            setResult(RESULT_NO_CODE);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            takePicture();
        } else {
            setResult(RESULT_NO_CODE);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode != RESULT_OK) {
            finish();
            return;
        }

        File file = pictureFile();
        Bitmap picture = null;
        if(file != null && file.length() > 0) {
            picture = BarcodeCaptureActivity.loadPicture(file);
        } else if(data != null) {
            picture = (Bitmap) data.getParcelableExtra("data");
        }
        if(file != null) {
            file.delete();
        }

        String text = picture != null ? BarcodeCaptureActivity.decodeQrCode(picture) : null;
        if(text != null) {
            Intent result = new Intent();
            result.putExtra("barcode", text);
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_NO_CODE);
        }
        finish();
    }
}
