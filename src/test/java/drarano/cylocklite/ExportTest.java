/*
 * Checks the export dialog reached from the settings tab. Valid input must close the dialog and
 * open a send chooser whose attachment decrypts, with the key derived from the typed password, to
 * JSON holding the stored accounts. Invalid input must keep the dialog open and show one error at
 * a time. AsyncTask work runs inline, so the export is complete when the looper idles.
 */
package drarano.cylocklite;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import drarano.cylocklite.account.Account2;
import drarano.cylocklite.account.AccountDatabase;
import drarano.cylocklite.util.AuthCrypto;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExportTest {
    Context app;
    MainActivity main;

    @Before
    public void setUp() {
        app = Host.app();
        Host.bindStore();
        Host.pastFirstLaunch("me@gmail.com");
        // Runs each AsyncTask's background work inline, so the file is written before the chooser
        // is read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * The settings tab is opened and idled first, so that its export row is in place before the
     * click.
     */
    AlertDialog openExport() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.action_bnav_settings).performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(R.id.set_layout_exportdata).performClick();
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Returns the dialog's error text; it is read after the looper idles, once the click's posted
     * work has run.
     */
    String ok(AlertDialog d, String email, String password) {
        ((EditText) d.findViewById(R.id.dexport_email)).setText(email);
        ((EditText) d.findViewById(R.id.dexport_password)).setText(password);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return ((TextView) d.findViewById(R.id.dexport_error)).getText().toString();
    }

    @Test
    public void exportWritesEncryptedJsonAndOpensSendChooser() throws Exception {
        Account2 acc = new Account2(app);
        acc.label = "alice@example.com";
        acc.setSecret("JBFHX9CSUMMI2IFV");
        AccountDatabase.insertAccount(app, acc);
        AlertDialog d = openExport();
        ok(d, "me@example.com", "secret1");
        // A successful export closes the dialog; a refused one leaves it showing.
        assertFalse(d.isShowing());

        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an ACTION_SEND whose EXTRA_EMAIL holds the typed address and whose
        // EXTRA_STREAM points at the exported file.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[]{"me@example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        // The file is read as UTF-8 text and decrypted with a key from AuthCrypto.deriveKey on the
        // same password; a different password would not give this JSON back.
        String json = AuthCrypto.decrypt(new String(Files.readAllBytes(file.toPath()), "UTF-8"),
                AuthCrypto.deriveKey("secret1".toCharArray()));
        // The JSON holds the accounts under "account_data", each with its label as "acc_name" and
        // its secret as "acc_seed_totp".
        JSONArray accounts = new JSONObject(json).getJSONArray("account_data");
        assertEquals(1, accounts.length());
        assertEquals("alice@example.com", accounts.getJSONObject(0).getString("acc_name"));
        assertEquals("JBFHX9CSUMMI2IFV", accounts.getJSONObject(0).getString("acc_seed_totp"));
    }

    @Test
    public void dialogRefusesMissingEmailMissingAndShortPasswordInOrder() {
        AlertDialog d = openExport();
        // The email is checked first, then whether a password is present, then its length: "12345"
        // has five characters, one short of six.
        assertEquals(app.getString(R.string.export_dialog_email_missing), ok(d, "", ""));
        assertEquals(app.getString(R.string.export_dialog_pw_missing), ok(d, "me@example.com", ""));
        assertEquals("The password must have at least 6 characters.", ok(d, "me@example.com", "12345"));
        assertTrue(d.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
