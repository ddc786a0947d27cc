/*
 * Shows one image, named by the launching intent's data URI, in a zoomable view, with a toolbar
 * that offers Up navigation and a delete action. onCreate starts an ImageLoadTask that reads the
 * EXIF orientation and decodes the bitmap on a worker thread, rotates or mirrors it to match, then
 * hands it to the view and hides the loader on the main thread. Deleting asks for confirmation,
 * removes the file at the URI's path and finishes with RESULT_FIRST_USER so the caller can tell
 * the image is gone.
 */
package drarano.cylocklite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import drarano.cylocklite.ui.TouchImageView;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class ImageViewActivity extends AppCompatActivity {

    /**
     * Taken from the launching intent; its path is used both to read EXIF data and as the file to
     * delete.
     */
    Uri imageUri;
    TouchImageView imageView;
    View loader;
    Context context;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_view);

        context = this;
        imageUri = getIntent().getData();
        imageView = (TouchImageView) findViewById(R.id.touch_img_view);
        loader = findViewById(R.id.imgview_loader);
        // Started only after context, imageView and loader are assigned, because the task reads
        // all three.
        new ImageLoadTask(imageView).execute(imageUri);

        Toolbar tb = (Toolbar) findViewById(R.id.imgview_toolbar);
        setSupportActionBar(tb);

        // Returns the toolbar just installed by setSupportActionBar, so the calls below configure
        // that toolbar.
        android.support.v7.app.ActionBar ab = getSupportActionBar();

        ab.setDisplayHomeAsUpEnabled(true);  // enable the 'Up' key
        ab.setHomeButtonEnabled(true);
        ab.setDisplayShowTitleEnabled(true);

        ab.setTitle(getString(R.string.addacc_label_viewsnap));
        ab.setHomeAsUpIndicator(R.drawable.ic_action_back);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Use our custom menu
        getMenuInflater().inflate(R.menu.menu_bcode_img, menu);
        return true;
    }


    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here report true; anything else is passed to the superclass and its answer
        // is returned.
        boolean retVal = true;
        // called when a menu item is selected
        switch (item.getItemId()) {
            // Closes the activity without setting a result, unlike a successful delete.
            case android.R.id.home:
                finish();
                break;
            case R.id.action_bcimg_delete:
                new AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_title_deleteconfirm)
                        .setMessage(R.string.dialog_text_deletebcodeimg)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The URI's path component is treated as a filesystem path; if no
                                // file exists there, the failure toast is shown and the activity
                                // stays open.
                                File fdelete = new File(imageUri.getPath());
                                if (fdelete.exists()) {
                                    if (fdelete.delete()) {

                                        Toast.makeText(getApplicationContext(), "Image deleted",
                                                Toast.LENGTH_SHORT).show();
                                        // RESULT_FIRST_USER lets the starting activity tell a
                                        // deletion apart from a plain close.
                                        setResult(RESULT_FIRST_USER);
                                        finish(); //finish this activity

                                    } else {

                                        Toast.makeText(getApplicationContext(), "Delete failed",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(getApplicationContext(), "Delete failed",
                                            Toast.LENGTH_SHORT).show();
                                }
                            }

                        })
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create().show();
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Loads the bitmap on a worker thread and shows it on the main thread; the view is held weakly
     * so a pending load does not keep it alive.
     */
    private class ImageLoadTask extends AsyncTask<Uri, Integer, Bitmap> {

        private final WeakReference<TouchImageView> imageViewRef;

        public ImageLoadTask(TouchImageView imageView) {
            // Use a `WeakReference` to ensure the `ImageView` can be garbage collected
            imageViewRef = new WeakReference<TouchImageView>(imageView);
        }

        /**
         * Maps an EXIF orientation to a matrix: pure rotations use setRotate, and flips combine a
         * rotation with a horizontal mirror, e.g. TRANSPOSE rotates 90 degrees then scales x by
         * -1. Normal, undefined or unknown values return the input bitmap untouched.
         */
        Bitmap rotateBitmap(Bitmap bm, int orientation) {

            Matrix matrix = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    matrix.setScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.setRotate(180);
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    matrix.setRotate(180);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.setRotate(90);
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    matrix.setRotate(90);
                    matrix.postScale(-1, 1);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.setRotate(-90);
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    matrix.setRotate(-90);
                    matrix.postScale(-1, 1);
                    break;
                default:
                    return bm;
            }
            try {
                // Filtering smooths the transformed pixels; the source is recycled only after the
                // copy succeeds, and on OutOfMemoryError the unrotated source is returned instead.
                Bitmap bmRotated = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
                bm.recycle();
                return bmRotated;
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                return bm;
            }
        }

        protected Bitmap loadBitmap(Uri... uris) {
            Bitmap bitmap = null;
            try {
                //Rotate the bitmap to correct EXIF orientation data
                ExifInterface exif = new ExifInterface(uris[0].getPath());
                // A missing tag yields ORIENTATION_UNDEFINED, which falls to the default branch
                // and leaves the image unrotated.
                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                // Decoded through the content resolver; any IOException from EXIF reading or
                // decoding leaves the result null.
                bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uris[0]);
                if (bitmap != null) {
                    bitmap = rotateBitmap(bitmap, orientation);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return bitmap;
        }

        protected void showBitmap(Bitmap bitmap) {
            // The bitmap is shown only when it exists and the view is still reachable; if the view
            // was collected but the bitmap loaded, nothing happens and the loader stays visible.
            if (imageViewRef != null && bitmap != null && imageViewRef.get() != null) {
                imageView.setImageBitmap(bitmap);
                imageView.setZoom(1f);
                loader.setVisibility(View.GONE);
            } else if (bitmap == null) {
                loader.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), "Image not loaded", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected Bitmap doInBackground(Uri... uris) {
            // Runs on the worker thread, so decoding and rotation stay off the UI thread.
            return loadBitmap(uris);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // Runs on the main thread, where touching views is allowed.
            showBitmap(bitmap);
        }
    }

}
