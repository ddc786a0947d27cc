/*
 * Checked error for failed code generation, with a message and optional cause.
 */
package drarano.cylocklite.f;

public class TotpException extends Exception {

    public TotpException(String message) {
        super(message);
    }

    public TotpException(final String message, final Throwable cause) {
        super(message,cause);
    }

}
