/*
 * Robolectric tests of the account detail screen. setUp stores one account labelled alice and
 * keeps its key in id. The tests open the screen either by tapping the Home row in MainActivity or
 * directly with the extra_acc_prikey extra. They drive edits, the recovery-code editor, the photo
 * and deletion, then check the result code, the database and MainActivity's list.
 */
package drarano.cylocklite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import drarano.cylocklite.account.Account2;
import drarano.cylocklite.account.AccountDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;

import static drarano.cylocklite.ScanTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics gives bitmaps real pixels, which the QR decoding and the bitmap size checks
 * below need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountDetailTest {
    Context app;
    /**
     * Key of the account stored in setUp; unknownAccountClosesWithNotFound uses id + 1 as a key it
     * expects to be absent.
     */
    long id;

    @Before
    public void setUp() throws Exception {
        app = setUpHost();
        Account2 acc = new Account2(app);
        acc.label = "alice";
        acc.setSecret(KEY);
        id = AccountDatabase.insertAccount(app, acc);
    }

    /**
     * Decodes the QR code the screen drew through zxing without hints. It throws rather than
     * returning null, so an unreadable code fails the test.
     */
    static String qrText(Bitmap b) throws Exception {
        int w = b.getWidth(), h = b.getHeight();
        int[] px = new int[w * h];
        b.getPixels(px, 0, w, 0, 0, w, h);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, px)))).getText();
    }

    /** Taps the first Home row; returns the request MainActivity made. */
    static IntentForResult tapRow(MainActivity main) {
        // Idling first lets the list lay out, so a view holder exists for position 0.
        idle();
        RecyclerView list = main.findViewById(R.id.home_acc_list);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.acc_otp).performClick();
        // MainActivity may start other activities for a result first, and the loop skips them. If
        // no detail request comes, open becomes null and the test fails on open.intent.
        IntentForResult open;
        do open = shadowOf(main).getNextStartedActivityForResult();
        while (!AccountDetailActivity.class.getName().equals(open.intent.getComponent().getClassName()));
        return open;
    }

    /**
     * Builds the screen straight from an intent carrying the key, without MainActivity, and runs
     * it through setup.
     */
    AccountDetailActivity open(long key) {
        AccountDetailActivity d = Robolectric.buildActivity(AccountDetailActivity.class,
                new Intent(app, AccountDetailActivity.class).putExtra("extra_acc_prikey", key)).setup().get();
        idle();
        return d;
    }

    /** Hands from's result to the paused detail screen and resumes it, as returning to it does. */
    static void backTo(ActivityController<AccountDetailActivity> c, Activity from) {
        // The result is handed over between pause and resume, the order in which a real return
        // happens.
        c.pause();
        back(c.get(), from);
        c.resume();
        idle();
    }

    /**
     * Fails with a ClassCastException if the view holds anything but a BitmapDrawable.
     */
    static Bitmap shown(View v) {
        return ((BitmapDrawable) ((android.widget.ImageView) v).getDrawable()).getBitmap();
    }

    @Test
    public void accountDetailsEditPhotoSaveAndDelete() throws Exception {
        Host.bindStore();
        Host.pastFirstLaunch("me@gmail.com");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        IntentForResult open = tapRow(main);
        // Building from the intent MainActivity sent checks that the key it carries opens the
        // right account.
        ActivityController<AccountDetailActivity> c = Robolectric.buildActivity(AccountDetailActivity.class, open.intent).setup();
        idle();
        AccountDetailActivity d = c.get();
        assertEquals("alice", d.nameInput.getText().toString());
        // The secret is shown in maskString's groups of four characters.
        assertEquals("JBSW Y3DP EHPK 3PXP", d.totpSeedView.getText().toString());
        // The QR code holds a URI whose path is the label and whose secret parameter is the secret
        // without spaces.
        Uri qr = Uri.parse(qrText(shown(d.qrView)));
        assertEquals("/alice", qr.getPath());
        assertEquals("JBFHX9CSUMMI2IFV", qr.getQueryParameter("secret"));

        d.nameInput.setText("alice2");
        d.iconView.performClick();
        // Pausing around pickIcon mirrors the picker covering the screen.
        c.pause();
        int prov = pickIcon(d);
        c.resume();
        idle();
        assertTrue(shows(d.iconView, prov, app));

        d.editRecoveryButton.performClick();
        // Child 1 is the recovery-code editor and child 0 is the detail view.
        assertEquals(1, d.viewAnimator.getDisplayedChild());
        d.codeInputs[0].setText("r1");
        d.codeInputs[1].setText("r2");
        d.findViewById(R.id.accdet_bcodes_btn_done).performClick();
        assertEquals(0, d.viewAnimator.getDisplayedChild());
        assertEquals("r2", d.codeViews[1].getText().toString());
        // With only two codes entered, the third code view is hidden and the title ends with the
        // count.
        assertEquals(View.GONE, d.codeViews[2].getVisibility());
        assertTrue(d.recoveryTitle.getText().toString().endsWith(" (2)"));

        d.snapLayout.performClick();
        answerCamera(d, plain(600, 1200));
        // The stored photo should be 900 pixels high and its thumbnail 64 wide.
        File photo = new File(d.account.imagePath);
        assertEquals(900, android.graphics.BitmapFactory.decodeFile(photo.getPath()).getHeight());
        assertEquals(View.VISIBLE, d.snapThumb.getVisibility());
        assertEquals(64, shown(d.snapThumb).getWidth());
        // With a photo present, a second tap opens the viewer instead of the camera.
        d.snapLayout.performClick();
        ImageViewActivity viewer = next(d, ImageViewActivity.class);
        idle();
        assertEquals(View.GONE, viewer.loader.getVisibility());
        shadowOf(viewer).clickMenuItem(R.id.action_bcimg_delete);
        confirm();
        backTo(c, viewer);
        assertFalse(photo.exists());
        assertNull(d.account.imagePath);
        assertEquals(View.VISIBLE, d.cameraIcon.getVisibility());
        assertEquals(app.getString(R.string.accdet_label_takesnap), d.snapLabel.getText().toString());

        // Back after edits finishes with RESULT_OK and saves the label, icon and codes.
        d.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        Account2 saved = AccountDatabase.getAccount(app, id);
        assertEquals("alice2", saved.label);
        assertEquals(prov, saved.providerId);
        assertEquals("[r1, r2]", saved.backupCodes.toString());
        // MainActivity refreshes its list only when it gets the result, so the row shows alice2
        // afterwards.
        shadowOf(main).receiveResult(open.intent, Activity.RESULT_OK, null);
        idle();
        RecyclerView list = main.findViewById(R.id.home_acc_list);
        assertEquals("alice2", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.acc_username)).getText().toString());

        open = tapRow(main);
        d = Robolectric.buildActivity(AccountDetailActivity.class, open.intent).setup().get();
        idle();
        d.findViewById(R.id.accdet_delete).performClick();
        confirm();
        assertTrue(d.isFinishing());
        assertNull(AccountDatabase.getAccount(app, id));
        // Passing the delete result on empties the Home list.
        shadowOf(main).receiveResult(open.intent, shadowOf(d).getResultCode(), null);
        idle();
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void backSavesOnlyWhenChangedAndEditorBackKeepsCodes() throws Exception {
        AccountDetailActivity d = open(id);
        // Back with nothing changed gives RESULT_CANCELED and queues no sync operation.
        d.onBackPressed();
        assertTrue(d.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(d).getResultCode());
        assertNull(AccountDatabase.getSyncOps(app));

        d = open(id);
        d.editRecoveryButton.performClick();
        d.codeInputs[1].setText("r9");
        // In the editor, back only returns to the detail view and keeps the typed code.
        d.onBackPressed();
        assertFalse(d.isFinishing());
        assertEquals(0, d.viewAnimator.getDisplayedChild());
        d.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        // Only the filled input is saved, even though it was the second one.
        assertEquals("[r9]", AccountDatabase.getAccount(app, id).backupCodes.toString());
        assertEquals(2, AccountDatabase.getSyncOps(app)[0].opType);
    }

    @Test
    public void unknownAccountClosesWithNotFound() {
        AccountDetailActivity d = open(id + 1);
        assertTrue(d.isFinishing());
        // An unknown key finishes the screen at once with RESULT_FIRST_USER.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(d).getResultCode());
    }
}
