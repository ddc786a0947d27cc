package drarano.cylocklite.f;

import drarano.cylocklite.util.Base32;

import java.util.Locale;

public class SecretUtil {

    /**
     * Validates whether the given secret String is valid
     *
     * @param secret secret for calculating TOTP
     * @return boolean validity status
     */
    public static boolean isValidSecret(final String secret) {

        // Any decode failure, or an empty decoded result, counts as invalid.
        byte[] text;
        try {
            text = Base32.decode(secret);
        } catch (Base32.DecodeException e) {
            return false;
        }
        return text.length > 0;
    }

    /**
     * Removes spaces, dashes and trailing padding, upper-cases the secret
     * and replaces look-alike digits.
     */
    public static String normalizeSecret(String secret) {
        // Look-alike digits are swapped after upper-casing. For example, "ab-1 0=" becomes "ABIO".
        // A null secret throws NullPointerException.
        return secret.trim().replaceAll("-", "").replaceAll(" ", "")
                .replaceFirst("[=]*$", "").toUpperCase(Locale.US)
                .replaceAll("0", "O") // 0 => O
                .replaceAll("1", "I");// 1 => I
    }
}
