/*
 * Tests how Account2 builds itself from otpauth URIs, including each rejection reason, and which
 * fields differsFrom compares. parse wraps the Uri constructor, and refused expects a
 * URISyntaxException carrying an exact reason text.
 */
package drarano.cylocklite.account;

import android.content.Context;
import android.net.Uri;

import drarano.cylocklite.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URISyntaxException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class Account2Test {
    private Account2 parse(String uri) throws URISyntaxException {
        return new Account2(Host.app(), Uri.parse(uri));
    }

    /**
     * If parsing succeeds, the test fails with the URI as its message; a rejection with a
     * different reason fails on the equality check.
     */
    private void refused(String uri, String reason) {
        try {
            parse(uri);
            fail(uri);
        } catch (URISyntaxException e) {
            assertEquals(reason, e.getReason());
        }
    }

    @Test
    public void otpauthUrisAreParsedOrRefused() throws Exception {
        // The percent-encoded spaces and lower case in the secret are normalised away to upper
        // case. The issuer parameter is lowercased, and the label keeps its "Example:" prefix.
        Account2 a = parse("otpauth://totp/Example:alice@google.com?secret=jbsw%20y3dp%20ehpk%203pxp&issuer=ExampleCo");
        assertEquals("Example:alice@google.com", a.label);
        assertEquals("JBFHX9CSUMMI2IFV", a.getSecret());
        assertEquals("exampleco", a.issuer);
        // Without an issuer parameter, the label's prefix before the colon becomes the lowercased
        // issuer; a label without a prefix leaves issuer null.
        assertEquals("acme co", parse("otpauth://totp/ACME%20Co:john?secret=JBSWY3DP").issuer);
        assertNull(parse("otpauth://totp/john?secret=JBSWY3DP").issuer);
        refused("otpauth://hotp/john?secret=JBSWY3DP&counter=1", "HOTP not supported");
        refused("otpauth://totp/john?issuer=Acme", "Secret key not found in URI");
        refused("otpauth://totp/john?secret=JBSW!3DP", "Secret key not valid");
        // An otpauth type other than totp or hotp is reported as a bad authority, any other scheme
        // as unknown, and a bare string as an invalid URI.
        refused("otpauth://push/john?secret=JBSWY3DP", "Invalid or missing authority in uri");
        refused("https://totp/john?secret=JBSWY3DP", "Unknown URI scheme");
        refused("JBSWY3DP", "Invalid URI");
    }

    @Test
    public void differsFromComparesNameIconCodesAndPhoto() {
        Context app = Host.app();
        Account2 a = new Account2(app), b = new Account2(app);
        // a has a secret and b has none, yet they compare equal, so the secret is not one of the
        // fields compared.
        a.label = b.label = "alice";
        a.setBackupCodes(new String[]{"111", "222"});
        b.setBackupCodes(new String[]{"111", "222"});
        a.setSecret("JBSWY3DP");
        assertFalse(a.differsFrom(b));
        b.label = "bob";
        assertTrue(a.differsFrom(b));
        b.label = "alice";
        b.providerId = 3;
        assertTrue(a.differsFrom(b));
        b.providerId = 0;
        // Both a different number of backup codes and a same-length list with different contents
        // count as a difference.
        b.setBackupCodes(new String[]{"111"});
        assertTrue(a.differsFrom(b));
        b.setBackupCodes(new String[]{"111", "333"});
        assertTrue(a.differsFrom(b));
        b.setBackupCodes(new String[]{"111", "222"});
        // An image path set on one side only differs, as do two different paths; two equal paths
        // compare equal again.
        b.imagePath = "/x.jpg";
        assertTrue(a.differsFrom(b));
        a.imagePath = "/y.jpg";
        assertTrue(a.differsFrom(b));
        a.imagePath = "/x.jpg";
        assertFalse(a.differsFrom(b));
    }
}
