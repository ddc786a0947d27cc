/*
 * Collects an email address and a password, checks them, derives a SecretKey from the password
 * with AuthCrypto.deriveKey and gives the email and key to the host activity through
 * ExportListener. onAttach stores the host as listener and throws if it lacks the interface. Once
 * the dialog is shown, the OK button's click handler is replaced, so a failed check writes to the
 * error line and keeps the dialog open. On success the listener gets the dialog itself, so closing
 * it is left to the host.
 */
package drarano.cylocklite.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import drarano.cylocklite.R;
import drarano.cylocklite.util.AuthCrypto;

import javax.crypto.SecretKey;

public class ExportDialog extends DialogFragment {
    ExportListener listener;
    EditText emailInput;
    EditText passwordInput;
    TextView errorView;
    /**
     * A password of 5 characters is rejected; 6 or more passes this check.
     */
    private final int minPasswordLength = 6;

    public interface ExportListener {
        void onExportConfirmed(DialogInterface dialog, String emailAddress, SecretKey derivedKey);
    }

    void showError(String message) {
        errorView.setText(message);
        errorView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // On API levels above LOLLIPOP_MR1 this returns early and leaves setting listener to the
        // Context overload below.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) return;

        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the listener so we can send events to the host
            listener = (ExportListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // verify that host activity implements the callback interface
        if (! (context instanceof ExportListener)) {
            throw new RuntimeException(context.toString() + " must implement EmailExportListener");
        }
        // Safe cast, since the instanceof check above has already thrown for any other host.
        listener = (ExportListener)context;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity());
        // Get the layout inflater
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        // Inflated with no parent because the builder places the view inside the dialog through
        // setView.
        View contentView = inflater.inflate(R.layout.dialog_emailexport, null);
        emailInput = (EditText) contentView.findViewById(R.id.dexport_email);
        passwordInput = (EditText) contentView.findViewById(R.id.dexport_password);
        errorView = (TextView) contentView.findViewById(R.id.dexport_error);
        errorView.setVisibility(View.GONE);
        builder.setTitle(R.string.export_dialog_title)
                .setView(contentView)
                .setPositiveButton(R.string.btn_text_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Replaced in the show listener so that invalid input keeps the dialog open
                    }
                })
                .setNegativeButton(R.string.btn_text_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog dialog = builder.create();

        // Validate the input when OK is clicked
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // getButton is looked up only once the dialog is shown, which is why this runs in
                // the show listener; it returns a button only because a positive button was set on
                // the builder.
                Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Checks run in order: empty email, empty password, then a password
                        // shorter than minPasswordLength; the first failure shows its message and
                        // stops.
                        if (emailInput.length() == 0) {
                            showError(getString(R.string.export_dialog_email_missing));
                            return;
                        }
                        if (passwordInput.length() == 0) {
                            showError(getString(R.string.export_dialog_pw_missing));
                            return;
                        }
                        if (passwordInput.length() < minPasswordLength) {
                            String message = String.format(getString(R.string.export_dialog_pin_length), minPasswordLength);
                            showError(message);
                            return;
                        }
                        // Copies the password into a char array rather than building a String from
                        // it, and derives the key from that array.
                        char[] pwChars = new char[passwordInput.length()];
                        Editable passwordText = passwordInput.getText();
                        passwordText.getChars(0, pwChars.length, pwChars, 0);
                        SecretKey derivedKey = AuthCrypto.deriveKey(pwChars);
                        // A null key means derivation failed for this password, so the dialog
                        // stays open for another try.
                        if (derivedKey == null) {
                            showError("This password cannot be used. Please try another.");
                            return;
                        }
                        // The dialog stays open here; the listener receives it so it can close it
                        // after exporting.
                        listener.onExportConfirmed(dialog, emailInput.getText().toString(),
                                derivedKey);
                    }
                });
            }
        });
        return dialog;
    }
}
