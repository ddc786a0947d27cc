package drarano.cylocklite.util;

import java.io.ByteArrayOutputStream;

/**
 * Base32 decoding per RFC 4648, without padding.
 */
public class Base32 {
    private static final String ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    /**
     * Decodes the text five bits a character. Bits left over after the last whole byte are
     * dropped, so a single character gives no bytes.
     */
    public static byte[] decode(String encoded) throws DecodeException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int buffer = 0;
        int bits = 0;
        for (int i = 0; i < encoded.length(); i++) {
            char c = encoded.charAt(i);
            int value = ALPHABET.indexOf(c);
            if (value < 0) {
                throw new DecodeException("Illegal character: " + c);
            }
            buffer = (buffer << 5) | value;
            bits += 5;
            if (bits >= 8) {
                bits -= 8;
                out.write(buffer >> bits);
                buffer &= (1 << bits) - 1;
            }
        }
        return out.toByteArray();
    }

    public static class DecodeException extends Exception {
        public DecodeException(String message) {
            super(message);
        }
    }
}
