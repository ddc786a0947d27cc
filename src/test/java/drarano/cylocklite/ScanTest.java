/*
 * Drives the add-account screen under Robolectric through each way in: a QR scan through the app's
 * scanner and its fallback, manual key entry, and the details step with its icon, recovery codes
 * and photo. Every test starts from setUpHost, which resets the app's singletons and registers a
 * camera app. It then builds one activity at a time with next, plays the camera with answerCamera
 * and hands results back with back. Outcomes are checked on the screen's step index, on its views
 * and on what AccountDatabase holds afterwards.
 */
package drarano.cylocklite;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.client.android.CaptureActivity;

import drarano.cylock.cylocklib.codescanner.BarcodeCaptureActivity;
import drarano.cylocklite.account.Account2;
import drarano.cylocklite.account.AccountDatabase;
import drarano.cylocklite.account.ProviderIcons;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode gives real pixel data, which qr, the JPEG writes in answerCamera and the
 * sameAs comparisons in shows depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanTest {
    static final String KEY = "JBSWY3DPEHPK3PXP";
    /**
     * The scanned uri carries KEY in its secret parameter; the tests expect the label to come from
     * the uri path and the issuer parameter to choose the icon.
     */
    static final String TOTP = "otpauth://totp/GitHub:alice?secret=" + KEY + "&issuer=GitHub";
    /**
     * Set fresh by setUp before every test.
     */
    Context app;

    /** A fresh install with the camera permission granted and a camera app that answers ACTION_IMAGE_CAPTURE. */
    static Context setUpHost() throws Exception {
        Context app = Host.app();
        // Granting the permission up front keeps the scanner and photo paths from stopping at a
        // runtime permission request.
        shadowOf((Application) app).grantPermissions(Manifest.permission.CAMERA);
        // Runs AsyncTask work inline on the calling thread, so one idle of the main looper is
        // enough to see its results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The component plus an ACTION_IMAGE_CAPTURE filter with the default category lets the
        // capture intent resolve to an activity, so the app can launch it for a result instead of
        // finding no camera app.
        ComponentName cam = new ComponentName("com.android.camera", "com.android.camera.Camera");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.addActivityIfNotPresent(cam);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(cam, filter);
        return app;
    }

    @Before
    public void setUp() throws Exception {
        app = setUpHost();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Bitmap qr(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        int w = m.getWidth(), h = m.getHeight();
        int[] px = new int[w * h];
        // Fills pixels row by row: index i maps to column i % w and row i / w, so with w = 400
        // index 401 is the module at (1, 1); set modules become black and the rest white.
        for (int i = 0; i < px.length; i++) px[i] = m.get(i % w, i / w) ? Color.BLACK : Color.WHITE;
        return Bitmap.createBitmap(px, w, h, Bitmap.Config.ARGB_8888);
    }

    static Bitmap plain(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // A flat grey picture with no code in it, used where a scan must fail or only the photo's
        // size matters.
        b.eraseColor(Color.LTGRAY);
        return b;
    }

    /** Plays the camera app: writes the picture through the EXTRA_OUTPUT uri and answers OK. */
    static void answerCamera(Activity a, Bitmap picture) throws Exception {
        // Idles first so the activity has posted its capture request before it is read.
        idle();
        IntentForResult cam = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.getAction());
        // Only the last path segment of the app's output uri is used, on the expectation that it
        // names a file in the activity's external Pictures directory.
        Uri out = cam.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream os = new FileOutputStream(new File(a.getExternalFilesDir(Environment.DIRECTORY_PICTURES), out.getLastPathSegment()))) {
            picture.compress(Bitmap.CompressFormat.JPEG, 95, os);
        }
        // Answers OK with an empty intent, because with EXTRA_OUTPUT the picture is read from the
        // written file, not from the result data.
        shadowOf(a).receiveResult(cam.intent, Activity.RESULT_OK, new Intent());
        idle();
    }

    /** Builds the activity that from started for its result. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        idle();
        IntentForResult i = shadowOf(from).getNextStartedActivityForResult();
        // Fails at once if the screen started anything other than the expected activity.
        assertEquals(type.getName(), i.intent.getComponent().getClassName());
        // Building with the started intent passes its extras on; setup runs the activity up to
        // resumed.
        return Robolectric.buildActivity(type, i.intent).setup().get();
    }

    /** Hands the finished activity's result back to the one that started it. */
    static void back(Activity to, Activity from) {
        assertTrue(from.isFinishing());
        // The finished activity's own intent is the one it was started with, which lets the shadow
        // match the pending request and deliver the result code and data to the starter's
        // onActivityResult.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
    }

    static Bitmap icon(ImageView v) {
        return ((RoundedBitmapDrawable) v.getDrawable()).getBitmap();
    }

    /** Taps the second icon in the library and returns its provider id. */
    static int pickIcon(Activity from) {
        IconLibraryActivity lib = next(from, IconLibraryActivity.class);
        RecyclerView grid = lib.findViewById(R.id.iconlib_recycler_view);
        // Lets the grid lay out its first items, so a holder exists at position 1 before it is
        // clicked.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        grid.findViewHolderForAdapterPosition(1).itemView.performClick();
        back(from, lib);
        // The expected id is the key at index 1 of the icon array, which holds only while the grid
        // lists icons in that array's order.
        return new ProviderIcons(from).getIconSparseArray().keyAt(1);
    }

    static boolean shows(ImageView v, int prov, Context c) {
        // Compares the shown bitmap pixel by pixel with the decoded resource for the provider, so
        // a different icon of the same size still fails.
        return icon(v).sameAs(BitmapFactory.decodeResource(c.getResources(), new ProviderIcons(c).getProviderIconId(prov)));
    }

    static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    AddAccountActivity scanning() {
        // Reporting a camera makes the add screen open the scanner first; details builds the
        // screen without setting this.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        return Robolectric.buildActivity(AddAccountActivity.class).setup().get();
    }

    AddAccountActivity scan(Bitmap picture) throws Exception {
        AddAccountActivity add = scanning();
        BarcodeCaptureActivity scanner = next(add, BarcodeCaptureActivity.class);
        answerCamera(scanner, picture);
        back(add, scanner);
        return add;
    }

    AddAccountActivity details() {
        AddAccountActivity add = Robolectric.buildActivity(AddAccountActivity.class).setup().get();
        idle();
        add.seedInput.setText(KEY);
        add.findViewById(R.id.reg1_btn_next).performClick();
        idle();
        // Step index 2 is the details page that manual entry leads to; seedPage checks index 1,
        // the key page.
        assertEquals(2, add.stepAnimator.getDisplayedChild());
        return add;
    }

    static void seedPage(AddAccountActivity add, String error) {
        assertEquals(1, add.stepAnimator.getDisplayedChild());
        // A null error means the error view must be hidden; otherwise it must be visible with
        // exactly that text.
        assertEquals(error == null ? View.GONE : View.VISIBLE, add.seedErrorView.getVisibility());
        if (error != null) assertEquals(error, add.seedErrorView.getText().toString());
    }

    @Test
    public void scanQrCodeFillsDetailsWithIssuerIcon() throws Exception {
        // The full scan path: scanner built, camera answered with the QR picture, scanner result
        // passed back.
        AddAccountActivity add = scan(qr(TOTP));
        assertEquals(2, add.stepAnimator.getDisplayedChild());
        assertEquals("GitHub:alice", add.nameEdit.getText().toString());
        assertEquals(KEY, add.account.getSecret());
        // The issuer chose provider 56 for the icon, and the stored account keeps that id after
        // Done.
        assertTrue(shows(add.iconImage, 56, app));
        add.findViewById(R.id.addacc_btn_done).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        Account2 stored = AccountDatabase.getAccounts(app).get(0);
        assertEquals("GitHub:alice", stored.label);
        assertEquals(56, stored.providerId);
        assertEquals(KEY, stored.getSecret());
    }

    @Test
    public void scannerChoicesFailureAndCancel() throws Exception {
        AddAccountActivity add = scanning();
        BarcodeCaptureActivity scanner = next(add, BarcodeCaptureActivity.class);
        // First round: the manual button closes the scanner and lands on the key page with no
        // error.
        scanner.findViewById(R.id.scanner_btn_manual).performClick();
        back(add, scanner);
        seedPage(add, null);

        add = scanning();
        scanner = next(add, BarcodeCaptureActivity.class);
        answerCamera(scanner, plain(300, 300));
        // Second round: a picture without a code keeps the scanner open with its message, and the
        // other button hands over to the ZXing capture activity; when that also finds nothing, the
        // key page shows the barcode failure text.
        assertFalse(scanner.isFinishing());
        assertEquals(app.getString(R.string.scanner_no_code), ((TextView) scanner.findViewById(R.id.scanner_message)).getText().toString());
        scanner.findViewById(R.id.scanner_btn_other).performClick();
        back(add, scanner);
        CaptureActivity zx = next(add, CaptureActivity.class);
        answerCamera(zx, plain(300, 300));
        back(add, zx);
        seedPage(add, app.getString(R.string.addacc_barcode_fail));

        add = scanning();
        scanner = next(add, BarcodeCaptureActivity.class);
        // Third round: a cancelled camera leaves the scanner open; back then finishes it, and the
        // add screen finishes with RESULT_CANCELED.
        IntentForResult cam = shadowOf(scanner).getNextStartedActivityForResult();
        shadowOf(scanner).receiveResult(cam.intent, Activity.RESULT_CANCELED, null);
        assertFalse(scanner.isFinishing());
        scanner.onBackPressed();
        back(add, scanner);
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(add).getResultCode());
    }

    @Test
    public void badOrDuplicateScannedAccountIsRefused() throws Exception {
        // An hotp uri with a counter is refused on the key page with the decode error.
        AddAccountActivity add = scan(qr("otpauth://hotp/bob?secret=" + KEY + "&counter=1"));
        seedPage(add, app.getString(R.string.addacc_decode_qr_fail));

        // Stored under another label but with the same secret, so the scanned account counts as a
        // duplicate; the error page at index 4 names the existing label.
        Account2 old = new Account2(app);
        old.label = "mine";
        old.setSecret(KEY);
        AccountDatabase.insertAccount(app, old);
        add = scan(qr(TOTP));
        assertEquals(4, add.stepAnimator.getDisplayedChild());
        assertEquals(String.format(app.getString(R.string.addacc_duplicate_acc), "mine"), add.errorText.getText().toString());
    }

    @Test
    public void detailsIconRecoveryCodesAndPhoto() throws Exception {
        AddAccountActivity add = details();
        // Tapping the icon opens the icon library; the picked id must reach both the account and
        // the shown icon.
        add.iconImage.performClick();
        int prov = pickIcon(add);
        assertEquals(prov, add.account.providerId);
        assertTrue(shows(add.iconImage, prov, app));

        add.findViewById(R.id.addacc_layout_entercode).performClick();
        idle();
        assertEquals(3, add.stepAnimator.getDisplayedChild());
        // Five filled inputs give a count of 5 on the details page once Done is pressed.
        for (int i = 0; i < 5; i++) add.codeInputs[i].setText("code" + i);
        add.findViewById(R.id.reg2_bcodes_btn_done).performClick();
        idle();
        assertEquals("5", add.codeCountView.getText().toString());

        add.snapLayout.performClick();
        // A 600 by 1200 picture is saved as 450 by 900, both sides times 0.75 with the aspect
        // kept, and the preview bitmap is 64 wide; the label then switches to viewing the photo.
        answerCamera(add, plain(600, 1200));
        File photo = new File(add.account.imagePath);
        Bitmap saved = BitmapFactory.decodeFile(photo.getPath());
        assertEquals(900, saved.getHeight());
        assertEquals(450, saved.getWidth());
        assertEquals(View.VISIBLE, add.barcodeImage.getVisibility());
        assertEquals(64, ((android.graphics.drawable.BitmapDrawable) add.barcodeImage.getDrawable()).getBitmap().getWidth());
        assertEquals(app.getString(R.string.addacc_label_viewsnap), add.snapLabel.getText().toString());

        // A second tap views the photo: the started intent's data path is the saved file, and the
        // viewer hides its loader once it idles.
        add.snapLayout.performClick();
        Intent view = shadowOf(add).getNextStartedActivity();
        assertEquals(photo.getPath(), view.getData().getPath());
        ImageViewActivity viewer = Robolectric.buildActivity(ImageViewActivity.class, view).setup().get();
        idle();
        assertEquals(View.GONE, viewer.loader.getVisibility());

        add.nameEdit.setText("alice");
        add.findViewById(R.id.addacc_btn_done).performClick();
        Account2 stored = AccountDatabase.getAccounts(app).get(0);
        assertEquals(prov, stored.providerId);
        // Done stores the picked icon, all five codes and the photo path.
        assertEquals(5, stored.backupCodes.size());
        assertEquals(photo.getPath(), stored.imagePath);
    }

    @Test
    public void recoveryCodesCloseUpAndBackDiscardsEdits() throws Exception {
        AddAccountActivity add = details();
        View enter = add.findViewById(R.id.addacc_layout_entercode);
        enter.performClick();
        idle();
        // Codes typed at positions 0 and 2 count as 2; reopening shows them packed into positions
        // 0 and 1 with position 2 empty.
        add.codeInputs[0].setText("a");
        add.codeInputs[2].setText("b");
        add.findViewById(R.id.reg2_bcodes_btn_done).performClick();
        idle();
        assertEquals("2", add.codeCountView.getText().toString());
        enter.performClick();
        idle();
        assertEquals("b", add.codeInputs[1].getText().toString());
        assertEquals("", add.codeInputs[2].getText().toString());
        add.codeInputs[3].setText("c");
        // Back from the codes page asks for confirmation; confirming returns to details and drops
        // the code typed at position 3 without Done.
        add.onBackPressed();
        confirm();
        assertEquals(2, add.stepAnimator.getDisplayedChild());
        assertEquals("[a, b]", add.account.backupCodes.toString());
    }

    @Test
    public void emptyPhotoIsDroppedAndLeavingDeletesThePhoto() throws Exception {
        AddAccountActivity add = details();
        add.snapLayout.performClick();
        idle();
        IntentForResult cam = shadowOf(add).getNextStartedActivityForResult();
        // The camera answers OK but wrote nothing: the account keeps no photo and no file is left
        // in the Pictures directory.
        shadowOf(add).receiveResult(cam.intent, Activity.RESULT_OK, new Intent());
        idle();
        assertNull(add.account.imagePath);
        assertEquals(0, add.getExternalFilesDir(Environment.DIRECTORY_PICTURES).list().length);

        add.snapLayout.performClick();
        answerCamera(add, plain(300, 400));
        File photo = new File(add.account.imagePath);
        assertTrue(photo.exists());
        // Leaving with a photo and confirming cancels the screen, deletes the photo file and
        // stores no account.
        add.onBackPressed();
        confirm();
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(add).getResultCode());
        assertFalse(photo.exists());
        assertTrue(AccountDatabase.getAccounts(app).isEmpty());
    }
}
