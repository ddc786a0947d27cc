package drarano.cylocklite.f;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * TOTP generator for a variable length code up to 9 digits.
 */
public class TotpCodeGenerator {

    /**
     * Index i holds 10^i. 10^9 still fits in an int, so up to 9 digits work.
     */
    private static final int[] POWERS_OF_TEN = {
            1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000,
            1000000000 };

    private final Signer signer;
    private final int digits;

    /**
     * Creates a TOTP code generator with the given signer.
     *
     * @param signer To sign the code
     * @param digits a number between 0 and 9 inclusive to indicate the
     *               length of the code.
     */
    public TotpCodeGenerator(Signer signer, int digits) {
        // Zero is accepted: modulo 1 is always 0, so every code is then "0".
        if (digits < 0 || digits > 9) {
            throw new IllegalArgumentException(
                    "PassCodeLength must be between 1 and 9 digits.");
        }
        this.signer = signer;
        this.digits = digits;
    }

    /**
     * Reads an int from the given byte array at the offset.
     */
    private int readIntAt(byte[] data, int offset) {
        // readInt needs four bytes from the offset. A signature shorter than offset + 4 fails with
        // IllegalStateException.
        int length = data.length - offset;
        ByteArrayInputStream bais = new ByteArrayInputStream(data, offset, length);
        DataInput input = new DataInputStream(bais);
        try {
            return input.readInt();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Pads the code with left 0s to the desired length.
     */
    private String padCode(int code) {
        String codeString = Integer.toString(code);
        // For example, code 42 with 6 digits becomes "000042".
        for (int i = codeString.length(); i < digits; i++) {
            codeString = "0" + codeString;
        }
        return codeString;
    }

    /**
     * Generates a password for the given movingFactor.
     */
    public String generate(long movingFactor) {
        // ByteBuffer writes big-endian, so the counter becomes 8 bytes, most significant first.
        byte[] challenge = ByteBuffer.allocate(8).putLong(movingFactor).array();
        return computeCode(challenge);
    }

    public String generateWithChallenge(long movingFactor, byte[] challenge){
        if(challenge==null) return generate(movingFactor);
        // The counter's 8 bytes come first, then the challenge bytes. A null challenge falls back
        // to the counter alone.
        byte[] data = ByteBuffer.allocate(8+challenge.length).putLong(movingFactor).put(challenge,0,challenge.length).array();
        return computeCode(data);
    }


    public String computeCode(byte[] challenge){
        byte[] signed = signer.sign(challenge);
        // The low four bits of the last byte give the offset of the int to read
        int offset = signed[signed.length - 1] & 0xf;
        int value = readIntAt(signed, offset);

        // AND with 7fffffff to drop the sign bit.
        value = value & 0x7fffffff;

        // For example, 1234567890 with 6 digits gives 567890.
        int modulo = value % POWERS_OF_TEN[digits];
        return padCode(modulo);
    }

    /**
     * An object which is used by this generator to sign the movingFactor.
     */
    interface Signer {
        byte[] sign(byte[] data);
    }

}
