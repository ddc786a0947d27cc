/*
 * Tests Base32 decoding and secret normalisation, the grouped mask form of a secret and how it is
 * undone, and AuthCrypto's key derivation, encryption, decryption and encrypted file writing.
 */
package drarano.cylocklite.util;

import drarano.cylocklite.f.SecretUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.crypto.SecretKey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class CryptoTest {
    @Test
    public void base32DecodesRfc4648AndSecretsAreNormalised() throws Exception {
        String[] plain = {"", "f", "fo", "foo", "foob", "fooba", "foobar"};
        String[] encoded = {"", "MY======", "MZXQ====", "MZXW6===", "MZXW6YQ=", "MZXW6YTB", "MZXW6YTBOI======"};
        for (int i = 0; i < plain.length; i++) {
            // The lowercased vectors pass through normalizeSecret first, which upper-cases them
            // and makes them decodable.
            assertEquals(plain[i], new String(Base32.decode(SecretUtil.normalizeSecret(encoded[i].toLowerCase())), "US-ASCII"));
        }
        try {
            // Raw decode without normalising rejects this lowercase, unpadded input.
            Base32.decode("mzxw6");
            fail();
        } catch (Base32.DecodeException expected) {
        }
        // Normalising drops spaces, dashes and '=', upper-cases, and maps '1' to 'I' and '0' to
        // 'O', so " ab-1 0= " becomes "ABIO".
        assertEquals("ABIO", SecretUtil.normalizeSecret(" ab-1 0= "));
        assertTrue(SecretUtil.isValidSecret("GEZDGNBV"));
        assertFalse(SecretUtil.isValidSecret(""));
        // Empty, single-character and space-containing secrets are all invalid, while an
        // 8-character base32 string is valid.
        assertFalse(SecretUtil.isValidSecret("G"));
        assertFalse(SecretUtil.isValidSecret("GEZD GNBV"));
        // the shown, grouped form of a secret goes back to the secret; other forms stay as they are
        assertEquals("JBSW Y3DP EHPK 3PX", AuthCrypto.maskString("JBSWY3DPEHPK3PX"));
        assertEquals("JBSWY3DPEHPK3PX", AuthCrypto.unmaskString(AuthCrypto.maskString("JBSWY3DPEHPK3PX")));
        assertEquals("JB SW Y3", AuthCrypto.unmaskString("JB SW Y3"));
    }

    @Test
    public void derivedKeysEncryptAndDecrypt() throws Exception {
        SecretKey alice = AuthCrypto.deriveKey("alice".toCharArray());
        // Derivation is deterministic: the same chars give the same key bytes, and different chars
        // give different keys.
        assertArrayEquals(alice.getEncoded(), AuthCrypto.deriveKey("alice".toCharArray()).getEncoded());
        SecretKey bob = AuthCrypto.deriveKey("bob".toCharArray());
        assertFalse(Arrays.equals(alice.getEncoded(), bob.getEncoded()));
        String text = "GEZDGNBVGY3TQOJQ";
        String sealed = AuthCrypto.encrypt(text.getBytes(StandardCharsets.UTF_8), alice);
        assertNotEquals(text, sealed);
        assertEquals(text, AuthCrypto.decrypt(sealed, alice));
        // Decrypting with the wrong key yields other text rather than an exception. Null input and
        // input that does not decrypt both give null.
        assertNotEquals(text, AuthCrypto.decrypt(sealed, bob));
        assertNull(AuthCrypto.decrypt(null, alice));
        assertNull(AuthCrypto.decrypt("c2hvcnQ=", alice));
        File file = File.createTempFile("export", ".data");
        // The file's contents are the same encrypted text that decrypt accepts, so reading the
        // file and decrypting it with the writer's key recovers the JSON.
        AuthCrypto.writeEncrypted(file, "{\"account_data\":[]}", bob);
        String written = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        assertEquals("{\"account_data\":[]}", AuthCrypto.decrypt(written, bob));
        file.delete();
    }
}
