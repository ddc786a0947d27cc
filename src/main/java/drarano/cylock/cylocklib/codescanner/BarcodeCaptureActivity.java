package drarano.cylock.cylocklib.codescanner;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import drarano.cylocklite.R;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

/**
 * QR code scanner. It takes a picture through the camera app and reads the QR code in it with
 * zxing. It finishes with RESULT_OK and the text in the "barcode" extra, RESULT_CANCELED when the
 * user backs out, RESULT_MANUAL when the user enters the key by hand and RESULT_OTHER_SCANNER when
 * the user chooses the other scanner.
 */
public class BarcodeCaptureActivity extends AppCompatActivity {
    public static final String BARCODE_EXTRA = "barcode";
    public static final int RESULT_MANUAL = 1;
    public static final int RESULT_OTHER_SCANNER = 3;

    private static final int REQUEST_PICTURE = 1;
    private static final int REQUEST_CAMERA_PERMISSION = 2;
    private static final String FILE_AUTHORITY = "drarano.cylocklite.android.fileprovider";

    TextView messageText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scanner_capture);
        setResult(RESULT_CANCELED);

        messageText = (TextView) findViewById(R.id.scanner_message);

        findViewById(R.id.scanner_btn_retry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });
        findViewById(R.id.scanner_btn_manual).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_MANUAL);
                finish();
            }
        });
        findViewById(R.id.scanner_btn_other).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OTHER_SCANNER);
                finish();
            }
        });

        // After a restart the camera app is already open and its result comes to onActivityResult.
        if(savedInstanceState == null) {
            takePicture();
        }
    }

    // The camera app writes the picture here. Null when external storage is missing, in which case
    // the camera app's small "data" picture is read instead.
    private File pictureFile() {
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return dir != null ? new File(dir, "qrscan.jpg") : null;
    }

    private void takePicture() {
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            return;
        }

        try {
            startActivityForResult(cameraIntent(this, pictureFile()), REQUEST_PICTURE);
        } catch(ActivityNotFoundException e) {
            messageText.setText(R.string.scanner_no_camera);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if(requestCode == REQUEST_CAMERA_PERMISSION) {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePicture();
            } else {
                messageText.setText(R.string.scanner_no_permission);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode != REQUEST_PICTURE) {
            return;
        }

        // Backing out of the camera app leaves the choices on screen; backing out again cancels.
        if(resultCode == RESULT_OK) {
            File file = pictureFile();
            Bitmap picture = null;
            String text = null;
            if(file != null && file.length() > 0) {
                picture = loadPicture(file);
            } else if(data != null) {
                picture = (Bitmap) data.getParcelableExtra("data");
            }
            if(file != null) {
                file.delete();
            }

            if(picture != null) {
                text = decodeQrCode(picture);
            }

            if(text != null) {
                Intent result = new Intent();
                result.putExtra(BARCODE_EXTRA, text);
                setResult(RESULT_OK, result);
                finish();
            } else {
                messageText.setText(R.string.scanner_no_code);
            }
        }
    }

    // The camera app's intent; it writes the picture to the file (when there is one) through the
    // app's FileProvider.
    public static Intent cameraIntent(Activity activity, File file) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if(file != null) {
            file.getParentFile().mkdirs();
            file.delete();

            Uri uri = FileProvider.getUriForFile(activity, FILE_AUTHORITY, file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

            for(ResolveInfo info : activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
                activity.grantUriPermission(info.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
        return intent;
    }

    // Camera pictures are read at about 1600 pixels at most so that their pixels fit in memory.
    public static Bitmap loadPicture(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);

        int sample = 1;
        while(Math.max(options.outWidth, options.outHeight) / sample > 1600) {
            sample *= 2;
        }

        options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    // Returns the text of the QR code in the picture, or null when none is found.
    public static String decodeQrCode(Bitmap picture) {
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
