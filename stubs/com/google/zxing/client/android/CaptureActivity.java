/*
 * Stand-in for zxing's scanner screen (com.google.zxing.client.android.CaptureActivity of the
 * zxing Android app), which no registry serves. It has no preview: it takes a picture through the
 * camera app and reads the QR code in it with zxing core. It finishes with RESULT_OK and the text
 * in the "barcode" extra, RESULT_CANCELED when the picture is cancelled, and RESULT_NO_CODE when
 * no QR code is found or the camera cannot be used.
 */
package com.google.zxing.client.android;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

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
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File file = pictureFile();
        if(file != null) {
            file.getParentFile().mkdirs();
            file.delete();

            // The app's FileProvider, whose authority is its package name + ".android.fileprovider".
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".android.fileprovider", file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

            for(ResolveInfo info : getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
                grantUriPermission(info.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }

        try {
            startActivityForResult(intent, REQUEST_PICTURE);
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
            picture = BitmapFactory.decodeFile(file.getPath(), sampled(file));
        } else if(data != null) {
            picture = (Bitmap) data.getParcelableExtra("data");
        }
        if(file != null) {
            file.delete();
        }

        String text = picture != null ? decode(picture) : null;
        if(text != null) {
            Intent result = new Intent();
            result.putExtra("barcode", text);
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_NO_CODE);
        }
        finish();
    }

    // Reads camera pictures at about 1600 pixels at most so that their pixels fit in memory.
    private static BitmapFactory.Options sampled(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);

        int sample = 1;
        while(Math.max(options.outWidth, options.outHeight) / sample > 1600) {
            sample *= 2;
        }

        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return options;
    }

    private static String decode(Bitmap picture) {
        int width = picture.getWidth();
        int height = picture.getHeight();
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);

        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);

        try {
            return new QRCodeReader().decode(image, hints).getText();
        } catch(ReaderException e) {
            return null;
        }
    }
}
