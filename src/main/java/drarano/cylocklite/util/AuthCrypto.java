package drarano.cylocklite.util;

import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keys derived from text, AES encryption of stored and exported fields, and the grouped form in
 * which a secret is shown.
 *
 * Encrypted text is Base64 (no line wraps) of a random 16-byte IV followed by the AES/CBC
 * ciphertext.
 */
public class AuthCrypto {
    private static final String TAG = "AuthCrypto";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final byte[] SALT = "drarano.cylocklite.keysalt".getBytes(UTF8);
    private static final int ITERATIONS = 1000;
    private static final int IV_LENGTH = 16;

    /**
     * Derives a 128-bit AES key with PBKDF2 (HMAC-SHA1, fixed salt), so the same characters always
     * give the same key. Returns null where no key can be made.
     */
    public static SecretKey deriveKey(char[] chars) {
        try {
            PBEKeySpec spec = new PBEKeySpec(chars, SALT, ITERATIONS, 128);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            byte[] keyBytes = factory.generateSecret(spec).getEncoded();
            spec.clearPassword();
            return new SecretKeySpec(keyBytes, "AES");
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            CrashLog.reportException(TAG, e);
            return null;
        }
    }

    private static String encryptOrThrow(byte[] plain, SecretKey key) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(plain);
        byte[] out = new byte[IV_LENGTH + encrypted.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    /**
     * Encrypts the bytes into text for SQLite and JSON. Returns null when encryption fails.
     */
    public static String encrypt(byte[] plain, SecretKey key) {
        try {
            return encryptOrThrow(plain, key);
        } catch (GeneralSecurityException e) {
            CrashLog.reportException(TAG, e);
            return null;
        }
    }

    /**
     * Gives back the text that encrypt was handed. Returns null for null, or when the text was not
     * encrypted with this key.
     */
    public static String decrypt(String encrypted, SecretKey key) {
        if (encrypted == null) {
            return null;
        }
        try {
            byte[] data = Base64.decode(encrypted, Base64.NO_WRAP);
            if (data.length <= IV_LENGTH) {
                throw new GeneralSecurityException("Encrypted text too short");
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, UTF8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            CrashLog.reportException(TAG, e);
            return null;
        }
    }

    /**
     * Writes the text to the file in the form encrypt gives.
     */
    public static void writeEncrypted(File file, String text, SecretKey key)
            throws IOException, GeneralSecurityException {
        String encrypted = encryptOrThrow(text.getBytes(UTF8), key);
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(encrypted.getBytes(UTF8));
        } finally {
            out.close();
        }
    }

    /**
     * The form in which a secret is shown: blocks of four characters
     * separated by spaces, e.g. "JBSW Y3DP EHPK 3PXP".
     */
    public static String maskString(String secret) {
        if (secret == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < secret.length(); i += 4) {
            if (i > 0) {
                sb.append(' ');
            }
            sb.append(secret, i, Math.min(i + 4, secret.length()));
        }
        return sb.toString();
    }

    /**
     * Turns the form of maskString back by dropping its spaces. Text in any other form, such as a
     * secret typed or scanned from elsewhere, is returned unchanged.
     */
    public static String unmaskString(String masked) {
        if (masked.matches("(\\S{4} )*\\S{1,4}")) {
            return masked.replace(" ", "");
        }
        return masked;
    }
}
