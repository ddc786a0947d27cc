/*
 * Shows one stored authenticator account for viewing and editing: its label, a masked secret, a QR
 * code of an otpauth URI, a provider icon, up to five backup codes and an optional photo snapshot.
 * onCreate builds a two-page ViewAnimator (page 0 holds the details, page 1 the backup-code
 * editor), and onResume fills it through showAccountView from the shared account field. Edits stay
 * in that in-memory object until back is pressed on page 0. At that point it is compared with the
 * database copy and written through AccountSync only if it differs. Camera capture, icon picking
 * and image viewing return through onActivityResult, while two AsyncTasks shrink the captured
 * image and render the QR bitmap off the UI thread. The account, the temp image path, the error
 * text and the shown page survive recreation through onSaveInstanceState and onCreate.
 */
package drarano.cylocklite;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import drarano.cylocklite.account.Account2;
import drarano.cylocklite.account.AccountDatabase;
import drarano.cylocklite.account.AccountSync;
import drarano.cylocklite.account.ProviderIcons;
import drarano.cylocklite.util.AuthCrypto;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * The activity result is RESULT_FIRST_USER when the account cannot be shown, RESULT_OK after a
 * delete or a saved change, and RESULT_CANCELED when back leaves with nothing changed.
 */
public class AccountDetailActivity extends AppCompatActivity {

    /**
     * Child 0 is the details page and child 1 is the backup-code editor; the displayed index
     * decides what back does and is kept in savedChild.
     */
    ViewAnimator viewAnimator;

    TextView totpSeedView, recoveryTitle, snapLabel;
    EditText nameInput;
    ImageView iconView, qrView, editRecoveryButton;
    ImageView cameraIcon;
    ImageView snapThumb;
    FrameLayout pane;
    View snapLayout;
    ProgressBar imageLoader;

    /**
     * Fixes both the number of display rows and the number of editor inputs at five. The arrays
     * below are filled by hand in onCreate, so changing this also needs matching layout ids and
     * findViewById lines.
     */
    private final int maxCodes = 5;
    TextView[] codeViews = new TextView[maxCodes];
    ImageView[] codeDividers = new ImageView[maxCodes];
    EditText[] codeInputs = new EditText[maxCodes];

    ProviderIcons iconResolver;
    Account2 account;
    Handler handler;

    /**
     * The file the camera app writes into, created in startImageCapture. Its path is saved in the
     * state bundle so onActivityResult can still check it if the activity was recreated while the
     * camera ran.
     */
    File tempImage;
    /**
     * Primary key from the launching intent; used to reload the stored copy on back and to delete
     * the account.
     */
    long accountKey;
    /**
     * Page index recorded in onPause or read from the bundle; onResume uses it to decide which
     * page to redisplay.
     */
    int savedChild;
    /**
     * Set before errorDialog is posted, because the runnable reads it; also kept across
     * recreation.
     */
    String errorMessage;

    // Runs when image save error happens
    Runnable errorDialog = new Runnable() {
        @Override
        public void run() {
            new AlertDialog.Builder(AccountDetailActivity.this)
                    .setTitle(R.string.dialog_title_error)
                    .setMessage(errorMessage)
                    .create()
                    .show();
        }
    };

    // For accounts with image snapshot
    View.OnClickListener viewSnapListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Intent intent = new Intent(AccountDetailActivity.this.getApplicationContext(), ImageViewActivity.class);
            intent.setDataAndType(account.getImageUri(), "image/*");
            // Request code 3005 routes the viewer's result to onActivityResult, where
            // RESULT_FIRST_USER clears the image path.
            startActivityForResult(intent, 3005);
        }
    };

    // For accounts without image snapshot
    View.OnClickListener takeSnapListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // Check permission
            if(android.support.v4.content.ContextCompat.checkSelfPermission(AccountDetailActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                startImageCapture();
            }
            else {
                // Asks directly only when no rationale is required. In both cases the Snackbar
                // below is shown, and its OK action asks again. A grant comes back in
                // onRequestPermissionsResult with code 3500, which then starts the capture.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(AccountDetailActivity.this, Manifest.permission.CAMERA)) {
                    ActivityCompat.requestPermissions(AccountDetailActivity.this, new String[]{Manifest.permission.CAMERA}, 3500);
                }

                View.OnClickListener retryPermission = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityCompat.requestPermissions(AccountDetailActivity.this, new String[]{Manifest.permission.CAMERA}, 3500);
                    }
                };

                Snackbar.make(findViewById(R.id.activity_account_detail), R.string.permission_camerasnap_rationale, Snackbar.LENGTH_INDEFINITE)
                        .setAction(R.string.btn_text_ok, retryPermission)
                        .show();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // State is read before anything else, so an account parcel from a previous instance, with
        // its unsaved edits, is used instead of reloading from the database at the check further
        // down.
        if(savedInstanceState != null) {
            errorMessage = savedInstanceState.getString("errdialog_msg");
            account = savedInstanceState.getParcelable("acc_obj");
            savedChild = savedInstanceState.getInt("view_child");

            String temp = savedInstanceState.getString("temp_imgfile");
            if(temp != null) {
                try {
                    tempImage = new File(temp);
                } catch (Exception ignored) {
                    tempImage = null;
                }
            }
        }

        setContentView(R.layout.activity_account_detail);

        Intent intent = getIntent();
        if(intent != null) {
            // A missing extra yields 0, and any key of 0 or below is treated as invalid and ends
            // the activity with RESULT_FIRST_USER.
            accountKey = intent.getLongExtra("extra_acc_prikey", 0L);
            if(accountKey <= 0) {
                setResult(RESULT_FIRST_USER);
                finish();
            }

            // Created on the UI thread; SaveImageTask posts the error dialog through it.
            handler = new Handler();

            if(account == null) {
                account = AccountDatabase.getAccount(this, accountKey);
            }

            //region Setup pane
            viewAnimator = new ViewAnimator(this);

            // The pages are inflated without a parent and added in this order, which is what makes
            // index 0 the details page and index 1 the editor. The findViewById calls below only
            // find their views because pane.addView has already put both pages into the content
            // hierarchy.
            View view1 = View.inflate(this, R.layout.accdetail_main, null);
            View view2 = View.inflate(this, R.layout.accdetail_bcodes, null);


            viewAnimator.addView(view1);
            viewAnimator.addView(view2);
            // These slide animations play on every page switch, in both directions.
            viewAnimator.setInAnimation(this, R.anim.slide_in_right);
            viewAnimator.setOutAnimation(this, R.anim.slide_out_left);

            pane = (FrameLayout) findViewById(R.id.accdet_pane);
            pane.addView(viewAnimator);
            //endregion

            iconResolver = new ProviderIcons(this);

            //region Init view1
            nameInput = (EditText) findViewById(R.id.accdet_name);
            totpSeedView = (TextView) findViewById(R.id.accdet_totp_seed);
            recoveryTitle = (TextView) findViewById(R.id.accdet_title_rcode);
            snapLabel = (TextView) findViewById(R.id.accdet_label_snap);
            iconView = (ImageView) findViewById(R.id.accdet_icon);
            qrView = (ImageView) findViewById(R.id.accdet_qrcode);
            editRecoveryButton = (ImageView) findViewById(R.id.accdet_edit_rcode);
            cameraIcon = (ImageView) findViewById(R.id.accdet_ic_cam);
            snapThumb = (ImageView) findViewById(R.id.accdet_snapthumb);
            snapLayout = findViewById(R.id.accdet_layout_rcodesnap);
            imageLoader = (ProgressBar) findViewById(R.id.accdet_imgloader);

            // Ids map one to one onto indices 0 to 4; showAccountView relies on row i and divider
            // i belonging together.
            codeViews[0] = (TextView) findViewById(R.id.accdet_rcode0);
            codeViews[1] = (TextView) findViewById(R.id.accdet_rcode1);
            codeViews[2] = (TextView) findViewById(R.id.accdet_rcode2);
            codeViews[3] = (TextView) findViewById(R.id.accdet_rcode3);
            codeViews[4] = (TextView) findViewById(R.id.accdet_rcode4);
            codeDividers[0] = (ImageView) findViewById(R.id.accdet_rcode_div0);
            codeDividers[1] = (ImageView) findViewById(R.id.accdet_rcode_div1);
            codeDividers[2] = (ImageView) findViewById(R.id.accdet_rcode_div2);
            codeDividers[3] = (ImageView) findViewById(R.id.accdet_rcode_div3);
            codeDividers[4] = (ImageView) findViewById(R.id.accdet_rcode_div4);

            // Opens the icon library with request code 3004; the chosen provider id comes back in
            // onActivityResult.
            iconView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(AccountDetailActivity.this.getApplicationContext(), IconLibraryActivity.class);
                    startActivityForResult(intent, 3004);
                }
            });

            nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if(hasFocus) {
                        // Posting defers the cursor move until the focus event has been handled,
                        // so the cursor ends up after the last character of the name.
                        nameInput.post(new Runnable() {
                            @Override
                            public void run() {
                                nameInput.setSelection(nameInput.getText().length());
                            }
                        });
                    }
                }
            });

            editRecoveryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The typed label is copied into the account first, because showAccountView
                    // later refills nameInput from account.label; without this a changed name
                    // would be lost on return from the editor.
                    account.label = nameInput.getText().toString();
                    showRecoveryEditor();
                }
            });

            TextView deleteAccButton = (TextView) findViewById(R.id.accdet_delete);
            deleteAccButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new AlertDialog.Builder(AccountDetailActivity.this)
                            .setTitle(R.string.dialog_title_deleteconfirm)
                            .setMessage(R.string.dialog_text_deleteaccount)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Deletion uses only the key, so any unsaved edits in the
                                    // in-memory account are discarded; the caller receives
                                    // RESULT_OK.
                                    AccountSync.deleteAccount(AccountDetailActivity.this.getApplicationContext(), accountKey);
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            })
                            .create()
                            .show();
                }
            });
            //endregion

            //region Init view2
            codeInputs[0] = (EditText) findViewById(R.id.accdet_bcode_input0);
            codeInputs[1] = (EditText) findViewById(R.id.accdet_bcode_input1);
            codeInputs[2] = (EditText) findViewById(R.id.accdet_bcode_input2);
            codeInputs[3] = (EditText) findViewById(R.id.accdet_bcode_input3);
            codeInputs[4] = (EditText) findViewById(R.id.accdet_bcode_input4);

            Button doneRecoveryButton = (Button) findViewById(R.id.accdet_bcodes_btn_done);
            doneRecoveryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Rebuilds the list from the inputs in order and drops blanks, so codes are
                    // compacted: inputs "a", "", "b" give ["a", "b"]. onBackPressed on page 1 does
                    // the same.
                    account.backupCodes.clear();
                    for (int i = 0; i < codeInputs.length; i++) {
                        String s = codeInputs[i].getText().toString();
                        if (!s.isEmpty()) {
                            account.backupCodes.add(s);
                        }
                    }

                    showAccountView();
                }
            });
            //endregion

            //region Setup Toolbar
            Toolbar mainBar = (Toolbar) findViewById(R.id.accdet_toolbar);
            // getSupportActionBar is used unchecked here because the toolbar was installed as the
            // support action bar on the line before.
            setSupportActionBar(mainBar);
            android.support.v7.app.ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(getString(R.string.title_account_details));
            actionBar.setHomeAsUpIndicator(R.drawable.ic_action_back);
            //endregion
        }
        else {
            // Without an intent there is no key to load, so the activity ends with the same result
            // as for an invalid key.
            setResult(RESULT_FIRST_USER);
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only non-null values are written. Absent keys read back as null or 0 in onCreate, so a
        // missing page index means the details page.
        if(errorMessage != null) {
            outState.putString("errdialog_msg", errorMessage);
        }

        if(account != null) {
            outState.putParcelable("acc_obj", account);
        }

        if(tempImage != null) {
            outState.putString("temp_imgfile", tempImage.getAbsolutePath());
        }

        if(viewAnimator != null) {
            outState.putInt("view_child", viewAnimator.getDisplayedChild());
        }
    }

    // Display account details in view. Show accountview.
    private void showAccountView() {
        // Reached when the database returned no account for the key; the caller sees
        // RESULT_FIRST_USER.
        if(account == null) {
            setResult(RESULT_FIRST_USER);
            finish();
        }
        else {
            getSupportActionBar().setTitle(getString(R.string.title_account_details));

            nameInput.setText(account.label);
            // The grouped form is only shown. The QR code carries the secret itself.
            String plainString = AuthCrypto.maskString(account.getSecret());
            totpSeedView.setText(plainString);
            // The task receives the label and the unmasked secret. The QR image appears later,
            // when onPostExecute runs.
            new QrCodeTask().execute(account.label, account.getSecret());
            // applyIcon ignores ids of 0 or below, so an unknown provider leaves the current icon
            // in place.
            applyIcon(iconResolver.getProviderIconId(account.providerId));

            //region Display backup access codes, if they exist
            int totalCodes = account.backupCodes.size();
            // The title carries the count, e.g. three codes give the title text followed by "
            // (3)".
            recoveryTitle.setText(getString(R.string.accdet_title_rcode) + " (" + String.valueOf(totalCodes) + ")" );

            // Every row is visited so that leftovers from an earlier, longer list are hidden. With
            // 3 codes, rows 0 to 2 are shown and rows 3 and 4 are gone. Codes beyond the fifth
            // have no row and are not displayed.
            for(int i = 0; i < maxCodes; i++) {
                if(i < totalCodes) {
                    codeViews[i].setText(account.backupCodes.get(i));
                    codeViews[i].setVisibility(View.VISIBLE);
                    codeDividers[i].setVisibility(View.VISIBLE);
                }
                else {
                    codeViews[i].setVisibility(View.GONE);
                    codeDividers[i].setVisibility(View.GONE);
                }
            }
            //endregion

            if (account.hasImage()) {
                // The snapshot row's click target switches between opening the viewer and
                // launching the camera, depending on whether an image is stored.
                snapLabel.setText(getString(R.string.accdet_label_viewsnap));
                snapThumb.setImageBitmap(account.getThumbnail());
                cameraIcon.setVisibility(View.GONE);
                snapThumb.setVisibility(View.VISIBLE);
                snapLayout.setOnClickListener(viewSnapListener);
            } else {
                snapLabel.setText(getString(R.string.accdet_label_takesnap));
                cameraIcon.setVisibility(View.VISIBLE);
                snapThumb.setVisibility(View.GONE);
                snapLayout.setOnClickListener(takeSnapListener);
            }

            // Always returns to the details page, whichever page was shown.
            viewAnimator.setDisplayedChild(0);
        }
    }

    // Show editor for backup codes
    private void showRecoveryEditor() {
        // Inputs past the number of stored codes are blanked, so text from an earlier edit does
        // not reappear as a code.
        if(account != null) {
            for (int i = 0; i < codeInputs.length; i++) {
                if (i < account.backupCodes.size()) {
                    codeInputs[i].setText(account.backupCodes.get(i));
                } else {
                    codeInputs[i].setText("");
                }
            }
        }

        getSupportActionBar().setTitle(getString(R.string.title_edit_recovery_code));

        viewAnimator.setDisplayedChild(1);
    }

    /**
     * Decodes the drawable resource and wraps it in a circular RoundedBitmapDrawable. A
     * non-positive id means no icon, and the view keeps its current image.
     */
    public void applyIcon(int iconId) {
        if(iconId > 0) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), iconId);
            RoundedBitmapDrawable roundBitmap = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
            roundBitmap.setCircular(true);
            iconView.setImageDrawable(roundBitmap);
        }
    }

    // Launch camera to take a snapshot
    private void startImageCapture() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // When no app can handle the capture intent, the tap does nothing and no file is created.
        if(intent.resolveActivity(getPackageManager()) != null) {
            // createImageFile may return null, in which case the camera is not launched.
            tempImage = account.createImageFile();
            if(tempImage != null) {
                // The authority string has to match the FileProvider declared for this app, or
                // getUriForFile cannot build the content URI.
                Uri photoUri = FileProvider.getUriForFile(
                        this,
                        "drarano.cylocklite.android.fileprovider",
                        tempImage);

                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

                // Write and read access are granted to every activity that can handle the intent,
                // since any of them may be the one that runs and writes the file.
                List<ResolveInfo> camList = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                for(ResolveInfo info : camList) {
                    String packageName = info.activityInfo.packageName;
                    grantUriPermission(packageName, photoUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                startActivityForResult(intent, 3002);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 3002:
                if(resultCode == RESULT_OK) {
                    // A non-empty file means the camera wrote a photo. In that case the loader
                    // replaces the thumbnail while SaveImageTask shrinks it, and an empty file is
                    // removed instead.
                    if(tempImage.length() > 0) {
                        imageLoader.setVisibility(View.VISIBLE);
                        cameraIcon.setVisibility(View.GONE);
                        snapThumb.setVisibility(View.GONE);
                        new SaveImageTask().execute();
                    }
                    else {
                        tempImage.delete();
                    }
                }
                else {
                    // On cancel, the file is removed only if it is empty; a file that already has
                    // data is left in place.
                    if(tempImage.length() <= 0) {
                        tempImage.delete();
                    }
                }
                break;

            case 3004:
                if(resultCode == RESULT_OK && data != null) {
                    // The extra defaults to 0 when absent. onResume runs after this and redraws
                    // the icon through showAccountView.
                    account.providerId = data.getIntExtra("IconLibraryActivity.retProvId", 0);
                }
                break;

            case 3005:
                // RESULT_FIRST_USER from the image viewer clears the stored image path. The view
                // is refreshed in onResume.
                if(resultCode == RESULT_FIRST_USER) {
                    account.imagePath = null;
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // On the editor page, back only stores the codes and returns to the details page instead
        // of leaving the activity.
        if(viewAnimator.getDisplayedChild() == 1) {
            // Collect codes at this point
            account.backupCodes.clear();
            for(int i = 0; i < codeInputs.length; i++) {
                String code = codeInputs[i].getText().toString();
                if(!code.isEmpty()) {
                    account.backupCodes.add(code);
                }
            }

            showAccountView();
        }
        else {
            // Save changes before leaving
            account.label = nameInput.getText().toString();

            // The in-memory account is compared with a fresh database copy, and it is written only
            // when differsFrom reports a change, so the caller is told through RESULT_OK whether
            // anything needs refreshing.
            Account2 oldAcc = AccountDatabase.getAccount(this, accountKey);
            if(account.differsFrom(oldAcc)) {
                AccountSync.updateAccount(this, account);
                setResult(RESULT_OK);
            }
            else {
                setResult(RESULT_CANCELED);
            }

            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are added, so the toolbar carries only the up button.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch(item.getItemId()) {
            case android.R.id.home:
                // Same as pressing back
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onPause() {
        // Make sure account object is up to date
        if(account != null) {
            // Keeps the typed name in the account so that the parcel from onSaveInstanceState and
            // the view rebuilt in onResume both carry it.
            account.label = nameInput.getText().toString();
        }

        // Recorded here because onResume reads it to restore the same page after the activity
        // returns to the foreground.
        savedChild = viewAnimator.getDisplayedChild();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restore the view that was shown before pausing
        if(savedChild == 0) {
            showAccountView();
        }
        else if(savedChild == 1) {
            getSupportActionBar().setTitle(getString(R.string.title_edit_recovery_code));
            viewAnimator.setDisplayedChild(1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 3500 matches the request code used by the camera listener. An empty result array is
        // skipped, since the platform returns it when the request was interrupted.
        if(requestCode == 3500 && grantResults.length > 0) {
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startImageCapture();
            }
        }
    }

    /**
     * Shrinks the captured image off the UI thread. doInBackground returns null on success or an
     * error message, and onPostExecute updates the snapshot row on the UI thread from that result.
     */
    private class SaveImageTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(Void... voids) {
            String error = null;

            try {
                if(account != null) {
                    // An IOException from shrinking becomes the returned message instead of
                    // propagating.
                    account.shrinkImage();
                }
                else {
                    error = "Image not saved. Null AccountObject";
                }
            } catch (IOException e) {
                error = "Image not saved. " + e.getMessage();
            }

            return error;
        }

        @Override
        protected void onPostExecute(String result) {
            imageLoader.setVisibility(View.GONE);

            if(result != null) {
                errorMessage = result;
                // The dialog is posted rather than shown inline, so it opens after the current UI
                // callback finishes.
                handler.post(errorDialog);

                // On failure the row returns to its take-snapshot state, with the camera listener
                // attached.
                snapLabel.setText(getString(R.string.accdet_label_takesnap));
                cameraIcon.setVisibility(View.VISIBLE);
                snapThumb.setVisibility(View.GONE);
                snapLayout.setOnClickListener(takeSnapListener);
            }
            else {
                snapLabel.setText(getString(R.string.accdet_label_viewsnap));

                // The thumbnail is read only after shrinking succeeded, then the row switches to
                // the viewer listener.
                snapThumb.setImageBitmap(account.getThumbnail());
                cameraIcon.setVisibility(View.GONE);
                snapThumb.setVisibility(View.VISIBLE);
                snapLayout.setOnClickListener(viewSnapListener);

                Toast toast = Toast.makeText(getApplicationContext(), "Image saved", Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    }

    /**
     * Builds the QR image for the otpauth URI in the background and sets it on qrView once done.
     */
    private class QrCodeTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected Bitmap doInBackground(String... strings) {
            String label = strings[0];
            String key = strings[1];

            Uri otpURI = new Uri.Builder()
                    .scheme("otpauth")
                    .authority("totp")
                    .appendQueryParameter("secret", key)
                    .appendPath(label)
                    .build();

            QRCodeWriter writer = new QRCodeWriter();
            Bitmap imageBitmap = null;

            try {
                // 300 by 300 is requested, but the real size is read back from the matrix instead
                // of assumed.
                BitMatrix bitMatrix = writer.encode(otpURI.toString(), BarcodeFormat.QR_CODE, 300, 300);
                int imgHeight = bitMatrix.getHeight();
                int imgWidth = bitMatrix.getWidth();

                // RGB_565 has no alpha channel, which is enough for pure black and white pixels.
                imageBitmap = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.RGB_565);

                for (int i = 0; i < imgWidth; i++) {
                    for (int j = 0; j < imgHeight; j++) {
                        // Set matrix bits become black pixels and clear bits white, one pixel per
                        // module cell.
                        int color = bitMatrix.get(i, j) ? Color.BLACK : Color.WHITE;
                        imageBitmap.setPixel(i, j, color);
                    }
                }
            } catch (WriterException writerEx) {
                // On an encoding failure the error is only logged, and a null bitmap is returned.
                Log.e("AccountDetailActivity", writerEx.getMessage());
            }

            return imageBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // The loader is hidden whether or not a bitmap was produced; a null result leaves
            // qrView empty.
            findViewById(R.id.accdet_qrloader).setVisibility(View.GONE);
            qrView.setImageBitmap(bitmap);
        }
    }
}
