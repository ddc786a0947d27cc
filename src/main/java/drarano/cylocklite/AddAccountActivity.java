/*
 * Guides the user through adding an authenticator account: getting a secret from a QR scan or
 * typed entry, naming the account, choosing an icon, and optionally attaching a photo and up to
 * five recovery codes before storing it. One state field drives the flow: handlers set it and post
 * the stateUpdater runnable, which either redraws the matching page of a ViewAnimator or launches
 * a scanner. The Account2 being built is shared by every step. It is kept across recreation
 * through the saved-instance bundle, together with the state and the temporary photo path. Results
 * from the scanners, the camera and the icon picker arrive in onActivityResult, which sets the
 * next state and posts the updater again.
 */
package drarano.cylocklite;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.design.widget.Snackbar;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.google.zxing.client.android.CaptureActivity;

import drarano.cylock.cylocklib.codescanner.BarcodeCaptureActivity;
import drarano.cylocklite.account.Account2;
import drarano.cylocklite.account.AccountDatabase;
import drarano.cylocklite.account.AccountSync;
import drarano.cylocklite.account.ProviderIcons;
import drarano.cylocklite.f.SecretUtil;
import drarano.cylocklite.util.AuthCrypto;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;

public class AddAccountActivity extends AppCompatActivity {
    /**
     * CREATION only picks STEP1_CAM or STEP1_NOCAM, the STEP2 values are the detail and
     * recovery-code pages, and CANCELLING and ERROR_CLOSING end the flow. The state is saved as a
     * Serializable enum, which is restored by constant name, so renaming a constant breaks
     * restoring an older bundle.
     */
    enum State {
        CREATION,
        STEP1_CAM,
        STEP1_NOCAM,
        STEP1_BACKUP_CAM,
        STEP2_MAIN,
        STEP2_BCODES,
        CANCELLING,
        ERROR_CLOSING;
    }

    /**
     * Distinct request codes let onActivityResult tell camera, icon-picker and scanner results
     * apart; REQUESTCODE_CAMERA_SNAP tags the camera permission request.
     */
    private static final int CAMERA_REQUEST_CODE = 3002;
    private static final int REQUESTCODE_ICON_LIBRARY = 3004;
    private static final int BARCODE_REQUEST_CODE = 3005;
    private static final int REQUESTCODE_CAMERA_SNAP = 3500;
    /**
     * These are custom result codes a scanner may return instead of a barcode; the platform's
     * RESULT_OK is -1 and RESULT_CANCELED is 0, so 1 and 3 do not collide with them.
     */
    private static final int BARCODE_RETRY_MANUAL_CHOICE_CODE = 1;
    private static final int BARCODE_BACKUPCODE_CHOICE_CODE = 3;
    /**
     * This must equal the authority of a configured FileProvider, or getUriForFile throws when the
     * photo URI is built.
     */
    private static final String FILE_AUTHORITY = "drarano.cylocklite.android.fileprovider";

    /**
     * The current step is read by stateUpdater, onBackPressed and onResume, and saved under
     * "act_state".
     */
    private State state;
    /**
     * This sizes codeInputs; the loops use codeInputs.length, so the number of recovery codes is
     * set only by this value and the five lookups in onCreate.
     */
    private final int maxCodes = 5;

    ViewAnimator stepAnimator;
    ProviderIcons iconResolver;

    FrameLayout regisPane;
    /**
     * This is the file the camera writes into; its path is saved so that a camera result arriving
     * after recreation can still be checked.
     */
    File tempImageFile;
    /**
     * errorDialogShower reads this message when the runnable runs, not when it is posted.
     */
    String errorMessage;

    /**
     * The account under construction is null until a secret is accepted; each later step reads or
     * fills it.
     */
    Account2 account;
    /**
     * The handler is created in onCreate on the main thread, so every posted runnable runs on the
     * UI thread after the current callback returns.
     */
    Handler handler;

    View.OnClickListener takeSnapClick;
    View.OnClickListener viewSnapClick;
    View.OnClickListener seedNextClick;
    Runnable errorDialogShower;

    //Detail UI
    ImageView iconImage;
    EditText nameEdit;
    TextView nameErrorView;
    TextView codeCountView;

    View snapLayout;
    ImageView barcodeImage;
    ImageView cameraIcon;
    ProgressBar imageLoader;
    TextView snapLabel;

    //seed entry UI
    EditText seedInput;
    TextView seedErrorView;

    //backup code UI
    EditText[] codeInputs = new EditText[maxCodes];

    //State / Error Handling UI
    TextView errorText;
    /**
     * This is true while SaveImageTask shrinks the photo; while it is set, STEP2_MAIN redraws show
     * a loader instead of the snap actions.
     */
    boolean saving = false;

    /**
     * Redraws the page for the current state; callers set state first and then post this runnable.
     */
    Runnable stateUpdater;

    /**
     * Shows a drawable resource as a circular icon; an id of 0 or below, such as the default for a
     * missing extra, leaves the current icon in place.
     */
    private void showIcon(int img_res_id) {
        if(img_res_id > 0) {
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), img_res_id);

            RoundedBitmapDrawable roundedDrawable = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
            roundedDrawable.setCircular(true);

            iconImage.setImageDrawable(roundedDrawable);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On restore, the saved state is redrawn by the post at the end of onCreate, so the flow
        // resumes at its step instead of restarting at CREATION.
        if(savedInstanceState != null){
            errorMessage = savedInstanceState.getString("errdialog_msg", null);
            account = savedInstanceState.getParcelable("acc_obj");

            String imgFs = savedInstanceState.getString("temp_imgfile", null);
            if(imgFs != null){
                try {
                    tempImageFile = new File(imgFs);
                } catch(Exception e){
                    tempImageFile = null;
                }
            }

            state = (State) savedInstanceState.get("act_state");
        } else {
            state = State.CREATION;
        }

        View sub;

        setContentView(R.layout.activity_add_account);
        handler = new Handler();
        iconResolver = new ProviderIcons(this);

        // This is the default result, so every exit other than a successful Done reports
        // cancellation.
        setResult(RESULT_CANCELED);

        //Inits UI
        stepAnimator = new ViewAnimator(this);

        sub = View.inflate(this, R.layout.regis_step0, null);
        stepAnimator.addView(sub);

        sub = View.inflate(this, R.layout.regis_step1, null);
        stepAnimator.addView(sub);

        //Details page layout
        sub = View.inflate(this, R.layout.regis_step2, null);
        stepAnimator.addView(sub);

        //backup code layout
        sub = View.inflate(this, R.layout.regis_step2_bcodes, null);
        stepAnimator.addView(sub);

        sub = View.inflate(this, R.layout.regis_step_error, null);
        stepAnimator.addView(sub);

        stepAnimator.setInAnimation(this, R.anim.slide_in_right);
        stepAnimator.setOutAnimation(this, R.anim.slide_out_left);

        // Once the animator is attached here, the step layouts are part of the window's view tree;
        // the findViewById calls below depend on that and must stay after this line.
        regisPane = (FrameLayout) findViewById(R.id.regis_pane);
        regisPane.addView(stepAnimator);

        //for seed entry stage
        seedInput = (EditText) findViewById(R.id.reg1_seedinput);
        seedErrorView = (TextView) findViewById(R.id.reg1_err_msg);
        seedErrorView.setVisibility(View.GONE);

        //For account creation stage
        iconImage = (ImageView) findViewById(R.id.addacc_iconImage);
        nameEdit = (EditText) findViewById(R.id.addacc_nameEdit);
        nameErrorView = (TextView) findViewById(R.id.addacc_errmsg);
        nameErrorView.setVisibility(View.GONE);
        codeCountView = (TextView)findViewById(R.id.addacc_codecount);

        snapLayout = findViewById(R.id.addacc_layout_snap);
        snapLabel = (TextView)findViewById(R.id.addacc_label_snap);
        barcodeImage = (ImageView) findViewById(R.id.addacc_bcodeimg);
        cameraIcon = (ImageView) findViewById(R.id.addacc_ic_cam);
        imageLoader = (ProgressBar) findViewById(R.id.addacc_imgloader);

        iconImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker answers under REQUESTCODE_ICON_LIBRARY with a provider id and an icon
                // id, which onActivityResult applies.
                Intent libIntent = new Intent(getApplicationContext(), IconLibraryActivity.class);
                startActivityForResult(libIntent, REQUESTCODE_ICON_LIBRARY);
            }
        });

        nameEdit.setOnFocusChangeListener(new EditText.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    // Posting moves the cursor after focus handling finishes, so it lands at the
                    // end of the existing name.
                    nameEdit.post(new Runnable() {
                        @Override
                        public void run() {
                            nameEdit.setSelection(nameEdit.getText().length());
                        }
                    });
                }
            }
        });

        findViewById(R.id.addacc_layout_entercode).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // The label is copied before leaving the page because the STEP2_MAIN redraw
                // refills nameEdit from account.label.
                account.label = nameEdit.getText().toString();

                state = State.STEP2_BCODES;
                handler.post(stateUpdater);
            }
        });

        Button doneButton = (Button) findViewById(R.id.addacc_btn_done);
        doneButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // An addAccount result of -1 or below counts as failure and leaves the user on the
                // page to retry.
                if(validateName()){
                    if(AccountSync.addAccount(getApplicationContext(), account) > -1) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        Toast.makeText(AddAccountActivity.this, "Failed to register account. Please try again.", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        //for backup code stage
        codeInputs[0] = (EditText) findViewById(R.id.reg2_bcode_input1);
        codeInputs[1] = (EditText) findViewById(R.id.reg2_bcode_input2);
        codeInputs[2] = (EditText) findViewById(R.id.reg2_bcode_input3);
        codeInputs[3] = (EditText) findViewById(R.id.reg2_bcode_input4);
        codeInputs[4] = (EditText) findViewById(R.id.reg2_bcode_input5);

        Button chdoneButton = (Button) findViewById(R.id.reg2_bcodes_btn_done);
        chdoneButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                // Rebuilds the list from the non-empty boxes only; for example, boxes "a", "", "b"
                // give [a, b], and the next STEP2_BCODES redraw puts these into boxes 1 and 2 and
                // clears the rest.
                account.backupCodes.clear();
                for(int j = 0; j < codeInputs.length; j++){
                    String code = codeInputs[j].getText().toString();
                    if(!code.isEmpty()){
                        account.backupCodes.add(code);
                    }
                }

                state = State.STEP2_MAIN;
                handler.post(stateUpdater);
            }
        });

        //State / Error Handling UI
        errorText = (TextView) findViewById(R.id.reg_err_text);
        Button closeErrorButton = (Button) findViewById(R.id.reg_err_btn_close);
        closeErrorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        this.setSupportActionBar((Toolbar) findViewById(R.id.addacc_toolbar));
        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(getString(R.string.title_scanseed));
        actionBar.setHomeAsUpIndicator(R.drawable.ic_action_back);

        //Initialize event handlers
        seedNextClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides any earlier error so that only the outcome of this attempt is shown.
                seedErrorView.setVisibility(View.GONE);

                String rawValue = seedInput.getText().toString();

                // Emptiness is tested on the raw text, before it is unmasked and normalised.
                if(rawValue.isEmpty()){
                    seedErrorView.setText(getString(R.string.addacc_emptyseed));
                    seedErrorView.setVisibility(View.VISIBLE);
                    return;
                }

                rawValue = AuthCrypto.unmaskString(rawValue);
                rawValue = SecretUtil.normalizeSecret(rawValue);

                // The normalised secret is validated and then matched against stored accounts; a
                // duplicate ends the flow on the error page, which names the existing account.
                if(SecretUtil.isValidSecret(rawValue)){
                    String dupAccName = AccountDatabase.findNameBySeed(getApplicationContext(), rawValue);

                    if(dupAccName != null){
                        String message = String.format(getString(R.string.addacc_duplicate_acc), dupAccName);
                        showError(message);
                    } else {
                        // Typed entry builds a fresh Account2 and replaces any account left from
                        // an earlier attempt.
                        account = new Account2(getApplicationContext());
                        account.setSecret(rawValue);

                        state = State.STEP2_MAIN;
                        handler.post(stateUpdater);
                    }
                } else {
                    seedErrorView.setText(getString(R.string.addacc_invalidseed));
                    seedErrorView.setVisibility(View.VISIBLE);
                }
            }
        };

        viewSnapClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent viewIntent = new Intent(getApplicationContext(), ImageViewActivity.class);
                viewIntent.setDataAndType(account.getImageUri(), "image/*");
                startActivity(viewIntent);
            }
        };

        takeSnapClick = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Without the permission, a snackbar offers a new request, and when no rationale
                // is needed a request is also made at once. With the permission, the camera opens
                // directly.
                if(android.support.v4.content.ContextCompat.checkSelfPermission(getApplicationContext(), permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
                    if(!android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(AddAccountActivity.this, permission.CAMERA)){
                        android.support.v4.app.ActivityCompat.requestPermissions(
                                AddAccountActivity.this,
                                new String[]{permission.CAMERA},
                                REQUESTCODE_CAMERA_SNAP
                        );
                    }

                    // OK on the snackbar asks again under the same request code.
                    View.OnClickListener retryListener = new View.OnClickListener(){
                        @Override
                        public void onClick(View v) {
                            android.support.v4.app.ActivityCompat.requestPermissions(
                                    AddAccountActivity.this,
                                    new String[]{permission.CAMERA},
                                    REQUESTCODE_CAMERA_SNAP
                            );
                        }
                    };

                    Snackbar.make(findViewById(R.id.activity_account_detail), R.string.permission_camerasnap_rationale, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.btn_text_ok, retryListener)
                            .show();
                } else {
                    openCameraForSnap();
                }
            }
        };

        stateUpdater = new Runnable(){
            @Override
            public void run() {
                State nextState;

                switch(state){
                    // Picks the first step from whether the device reports a camera, then posts
                    // itself again to draw that step.
                    case CREATION:
                        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                            nextState = State.STEP1_CAM;
                        } else {
                            nextState = State.STEP1_NOCAM;
                        }

                        state = nextState;
                        handler.post(this);
                        break;
                    case STEP1_NOCAM:
                        getSupportActionBar().setTitle(getString(R.string.title_enterseed));
                        stepAnimator.setDisplayedChild(1);

                        // Focus and the keyboard are posted so that they run after the page switch
                        // above.
                        handler.post(new Runnable(){
                            @Override
                            public void run() {
                                seedInput.requestFocus();

                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(seedInput, InputMethodManager.SHOW_IMPLICIT);
                            }
                        });
                        break;
                    case STEP1_CAM:
                        // The vision detector is tried first; when it is not operational, the
                        // ZXing CaptureActivity is used instead. onActivityResult reads the result
                        // of either scanner from a "barcode" extra under the same request code.
                        boolean useOldScanner = false;

                        // 256: QR code format
                        BarcodeDetector.Builder scanOption = new BarcodeDetector.Builder(getApplicationContext()).setBarcodeFormats(Barcode.QR_CODE);
                        if(scanOption.build().isOperational()){
                            Intent barIntent = new Intent(AddAccountActivity.this, BarcodeCaptureActivity.class);
                            startActivityForResult(barIntent, BARCODE_REQUEST_CODE);
                        } else {
                            useOldScanner = true;
                        }

                        if(useOldScanner){
                            Intent barIntent = new Intent(AddAccountActivity.this, CaptureActivity.class);
                            startActivityForResult(barIntent, BARCODE_REQUEST_CODE);
                        }
                        break;
                    // This state is reached when a scanner returns the backup-code choice, and it
                    // always uses the ZXing scanner.
                    case STEP1_BACKUP_CAM:
                        Intent barIntent = new Intent(AddAccountActivity.this, CaptureActivity.class);
                        startActivityForResult(barIntent, BARCODE_REQUEST_CODE);
                        break;
                    case STEP2_MAIN:
                        // Without an account there is nothing to show, so the flow ends on the
                        // error page with the invalid-seed message.
                        if(account == null){
                            String message = getString(R.string.addacc_invalidseed);
                            showError(message);
                            return;
                        }

                        // The redraw restores the typed name, the icon for providerId and the
                        // recovery-code count from the account, so it can be repeated after any
                        // step or on resume.
                        if(account.label != null) {
                            nameEdit.setText(account.label);
                        }

                        showIcon(iconResolver.getProviderIconId(account.providerId));
                        codeCountView.setText(String.valueOf(account.backupCodes.size()));

                        // The snap area has three modes: a loader while saving, a thumbnail that
                        // opens the viewer when a photo exists, and otherwise a camera icon that
                        // starts capture.
                        if(saving){
                            imageLoader.setVisibility(View.VISIBLE);
                            barcodeImage.setVisibility(View.GONE);
                            cameraIcon.setVisibility(View.GONE);

                            snapLabel.setText(getString(R.string.addacc_label_saving));
                            snapLayout.setOnClickListener(null);
                        } else {
                            imageLoader.setVisibility(View.GONE);

                            if(account.hasImage()) {
                                barcodeImage.setImageBitmap(account.getThumbnail());
                                barcodeImage.setVisibility(View.VISIBLE);
                                cameraIcon.setVisibility(View.GONE);

                                snapLabel.setText(getString(R.string.addacc_label_viewsnap));
                                snapLayout.setOnClickListener(viewSnapClick);
                            } else {
                                barcodeImage.setVisibility(View.GONE);
                                cameraIcon.setVisibility(View.VISIBLE);

                                snapLabel.setText(getString(R.string.addacc_label_takesnap));
                                snapLayout.setOnClickListener(takeSnapClick);
                            }
                        }

                        getSupportActionBar().setTitle(getString(R.string.title_account_setup));
                        stepAnimator.setDisplayedChild(2);
                        break;
                    case STEP2_BCODES:
                        // Fills the boxes in order from the saved codes; for example, with two
                        // codes, boxes 1 and 2 show them and boxes 3 to 5 are cleared so that
                        // stale text is not kept.
                        if(account != null) {
                            for (int j = 0; j < codeInputs.length; j++) {
                                if (j < account.backupCodes.size()) {
                                    codeInputs[j].setText(account.backupCodes.get(j));
                                } else {
                                    codeInputs[j].setText("");
                                }
                            }
                        }

                        getSupportActionBar().setTitle(getString(R.string.title_recovery_code));
                        stepAnimator.setDisplayedChild(3);
                        break;
                    case ERROR_CLOSING:
                        getSupportActionBar().setTitle(getString(R.string.title_account_setup_error));
                        stepAnimator.setDisplayedChild(4);
                        break;
                    case CANCELLING:
                        // Deletes any photo that was taken, so a cancelled registration leaves no
                        // image file behind.
                        if(account != null) {
                            account.deleteImage();
                        }

                        setResult(RESULT_CANCELED);
                        finish();
                        break;
                }
            }
        };

        errorDialogShower = new Runnable(){
            @Override
            public void run() {
                // The message is read from the field when the runnable runs, so the field must be
                // set before posting.
                AlertDialog.Builder builder = new AlertDialog.Builder(AddAccountActivity.this)
                        .setTitle(R.string.dialog_title_error)
                        .setMessage(errorMessage);
                AlertDialog diag = builder.create();

                diag.show();
            }
        };

        Button nextButton = (Button) findViewById(R.id.reg1_btn_next);
        nextButton.setOnClickListener(seedNextClick);

        handler.post(stateUpdater);
    } //end onCreate

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys match those read in onCreate; null values are skipped, and the restore side
        // falls back to null for missing entries.
        super.onSaveInstanceState(outState);

        if(errorMessage != null){
            outState.putString("errdialog_msg", errorMessage);
        }
        if(account != null){
            outState.putParcelable("acc_obj", account);
        }
        if(tempImageFile != null){
            outState.putString("temp_imgfile", tempImageFile.getAbsolutePath());
        }
        // State is always written, so a restore from any saved bundle finds a state.
        outState.putSerializable("act_state", state);
    }

    private void openCameraForSnap(){
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Nothing happens when no app handles image capture or when the account cannot create a
        // file.
        if(cameraIntent.resolveActivity(getPackageManager()) != null){
            tempImageFile = account.createImageFile();

            if(tempImageFile != null){
                Uri provUri = FileProvider.getUriForFile(this, FILE_AUTHORITY, tempImageFile);
                // The camera app writes through the FileProvider URI, so read and write grants go
                // to every package that can handle the intent before it starts.
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, provUri);

                List<ResolveInfo> cameraActivities = getPackageManager().queryIntentActivities(cameraIntent, PackageManager.MATCH_DEFAULT_ONLY);
                for(ResolveInfo info: cameraActivities){
                    grantUriPermission(info.activityInfo.packageName, provUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                }

                startActivityForResult(cameraIntent, CAMERA_REQUEST_CODE);
            }
        }
    }

    public void showError(String msg){
        errorText.setText(msg);
        // The text is set first so that the error page shows it once the posted redraw switches to
        // page 4.
        state = State.ERROR_CLOSING;
        handler.post(stateUpdater);
    }

    public void showExitDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.addacc_dialogtitle_exit)
                .setMessage(R.string.addacc_dialogtext_exit);

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Yes goes through CANCELLING, which deletes any photo before finishing.
                state = State.CANCELLING;
                handler.post(stateUpdater);
            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog diag = builder.create();
        diag.show();
    }

    public void showBackDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(R.string.addacc_dialogtitle_bcode_back)
                .setMessage(R.string.addacc_dialogtext_bcode_back);

        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Yes returns without copying the boxes into the account; only the Done button on
                // that page stores them.
                state = State.STEP2_MAIN;
                handler.post(stateUpdater);
            }
        });

        builder.setNegativeButton("No", new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog diag = builder.create();
        diag.show();
    }

    @Override
    public void onBackPressed() {
        // The seed-entry and detail pages ask before leaving, and the recovery-code page asks
        // before going back to details; other states finish at once with the default cancelled
        // result.
        switch(state) {
            case STEP1_NOCAM:
            case STEP2_MAIN:
                showExitDialog();
                break;
            case STEP2_BCODES:
                showBackDialog();
                break;
            default:
                super.onBackPressed();
        }
    }

    //returns true if the name input is valid
    public boolean validateName(){
        // Stores the typed name even when it is invalid; only emptiness is checked, so a name made
        // only of spaces passes.
        account.label = nameEdit.getText().toString();

        if(account.label.isEmpty()){
            nameErrorView.setText(getString(R.string.addacc_empty_uname));
            nameErrorView.setVisibility(View.VISIBLE);
            return false;
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode){
            case CAMERA_REQUEST_CODE:
                if(resultCode == RESULT_OK) {
                    // length() is 0 for a missing or unwritten file. execute runs onPreExecute
                    // before it returns, so saving is already true when the posted redraw draws
                    // the loader.
                    if(tempImageFile.length() > 0){
                        new SaveImageTask().execute();

                        state = State.STEP2_MAIN;
                        handler.post(stateUpdater);
                    } else {
                        tempImageFile.delete(); //file is always empty
                    }
                } else {
                    // On cancel, only an empty file is deleted; a file that holds data is kept.
                    if(tempImageFile.length() <= 0){
                        tempImageFile.delete(); //file is always empty
                    }
                }
                break;
            case BARCODE_REQUEST_CODE:
                if(resultCode == RESULT_OK && data != null){
                    String cRaw = data.getStringExtra("barcode");

                    try {
                        // Account2 parses the scanned URI; a malformed string throws
                        // URISyntaxException, which falls back to manual entry with a message.
                        account = new Account2(
                                AddAccountActivity.this,
                                Uri.parse(cRaw)
                        );

                        // The duplicate check uses the parsed secret; a match ends the flow on the
                        // error page.
                        String dupAccName = AccountDatabase.findNameBySeed(getApplicationContext(), account.getSecret());

                        if (dupAccName != null) {
                            String message = String.format(getString(R.string.addacc_duplicate_acc), dupAccName);
                            showError(message);
                        } else {
                            // The icon is guessed from the issuer only when the URI has one, and
                            // account.providerId is replaced by that match.
                            if(account.issuer != null){
                                account.providerId = iconResolver.getIconIdByName(account.issuer);
                                showIcon(iconResolver.getProviderIconId(account.providerId));
                            }

                            state = State.STEP2_MAIN;
                        }
                    } catch (URISyntaxException e){
                        Log.d("AddAccountActivity", "QR code string not in proper Uri format: " + e.getMessage());

                        seedErrorView.setText(getString(R.string.addacc_decode_qr_fail));
                        seedErrorView.setVisibility(View.VISIBLE);

                        state = State.STEP1_NOCAM;
                    }
                } else {
                    // Results without a barcode map as follows: cancel ends the flow, code 1
                    // switches to typed entry, code 3 rescans with ZXing, and any other code shows
                    // the scan failure on the typed-entry page.
                    if(resultCode == RESULT_CANCELED){
                        state = State.CANCELLING;
                    } else if(resultCode == BARCODE_RETRY_MANUAL_CHOICE_CODE){
                        state = State.STEP1_NOCAM;
                    } else if(resultCode == BARCODE_BACKUPCODE_CHOICE_CODE){
                        state = State.STEP1_BACKUP_CAM;
                    } else {
                        seedErrorView.setText(getString(R.string.addacc_barcode_fail));
                        seedErrorView.setVisibility(View.VISIBLE);
                        state = State.STEP1_NOCAM;
                    }
                }

                // One post serves whichever branch set state. After showError, its own
                // ERROR_CLOSING post runs first, and this one redraws the same page again.
                handler.post(stateUpdater);
                break;
            case REQUESTCODE_ICON_LIBRARY:
                if(resultCode == RESULT_OK && data != null) {
                    // Missing extras give 0 for both the provider id and the icon id.
                    account.providerId = data.getIntExtra("IconLibraryActivity.retProvId", 0);
                    // showIcon skips 0, so a missing icon extra leaves the previous icon shown
                    // while providerId still changes.
                    showIcon(data.getIntExtra("IconLibraryActivity.retResId", 0));
                }
                break;
            default:
                //Do nothing
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean hndl = false;

        switch (item.getItemId()) {
            // The toolbar's up arrow behaves exactly like the back key.
            case android.R.id.home:
                onBackPressed();
                hndl = true;
                break;
            default:
                hndl = super.onOptionsItemSelected(item);
        }

        return hndl;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws the details page after returning from the camera, the viewer or the icon picker;
        // other pages are left as they were.
        if(state == State.STEP2_MAIN){
            handler.post(stateUpdater);
        }
    }

    @Override
    public void onPause() {
        // Keeps the typed name in the account so that the next redraw and the saved bundle both
        // carry it.
        if(account != null) {
            account.label = nameEdit.getText().toString();
        }

        super.onPause();
    }

    // Saves the captured image off the UI thread
    private class SaveImageTask extends AsyncTask<Void, Void, String> {
        /**
         * onPreExecute runs on the UI thread before doInBackground and flags the save for redraws.
         */
        @Override
        protected void onPreExecute(){
            saving = true;
        }

        /**
         * Runs off the UI thread and returns null on success or an error message, which
         * onPostExecute uses to choose the outcome.
         */
        protected String doInBackground(Void... iparams){
            String errMessage = null;

            try {
                if(account != null) {
                    account.shrinkImage();
                } else {
                    errMessage = "Image not saved. " + "Null AccountObject";
                }
            } catch(IOException e) {
                errMessage = "Image not saved. " + e.getMessage();
            }

            return errMessage;
        }

        /**
         * The parameter hides the field, hence the qualified assignment below; the snap area is
         * updated directly here because no redraw is posted.
         */
        protected void onPostExecute(String errorMessage){
            saving = false;
            imageLoader.setVisibility(View.GONE);

            // On failure, a dialog shows the message and the area returns to capture mode; on
            // success, it shows the thumbnail that opens the viewer.
            if(errorMessage != null){
                AddAccountActivity.this.errorMessage = errorMessage;
                handler.post(errorDialogShower);
                barcodeImage.setVisibility(View.GONE);
                cameraIcon.setVisibility(View.VISIBLE);
                snapLabel.setText(getString(R.string.addacc_label_takesnap));
                snapLayout.setOnClickListener(takeSnapClick);
            } else {
                barcodeImage.setImageBitmap(account.getThumbnail());
                barcodeImage.setVisibility(View.VISIBLE);
                cameraIcon.setVisibility(View.GONE);
                snapLabel.setText(getString(R.string.addacc_label_viewsnap));
                snapLayout.setOnClickListener(viewSnapClick);

                Toast.makeText(getApplicationContext(), "Image saved", Toast.LENGTH_SHORT).show();
            }
        }
    } //end class SaveImageTask
}
