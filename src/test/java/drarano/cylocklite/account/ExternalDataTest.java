/*
 * Tests how ExternalData writes accounts to JSON and reads them back, both plain and encrypted.
 * Three accounts go in, one without a secret. The plain form is read with parseAccountArray and
 * the encrypted form with readExport, and check states the expected result for both paths.
 */
package drarano.cylocklite.account;

import android.content.Context;
import android.util.Base64;
import android.util.JsonReader;

import drarano.cylocklite.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ExternalDataTest {
    @Test
    public void accountsWrittenAsJsonReadBackPlainAndEncrypted() throws Exception {
        Context app = Host.app();
        // A real file behind imagePath lets the export embed the image bytes, which check expects
        // back as imageBase64.
        File photo = File.createTempFile("rcode", ".jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        Account2 a = new Account2(app), b = new Account2(app), keyless = new Account2(app);
        a.label = "alice";
        a.setSecret("JBFHX9CSUMMI2IFV");
        a.providerId = 7;
        a.setBackupCodes(new String[]{"111", "222"});
        a.imagePath = photo.getPath();
        b.label = "bob";
        b.setSecret("GEZDGNBV");
        keyless.label = "nokey";
        ArrayList<Account2> accounts = new ArrayList<>(Arrays.asList(a, keyless, b));

        String plain = ExternalData.toJson(app, accounts, false);
        JsonReader reader = new JsonReader(new StringReader(plain));
        reader.beginObject();
        while (!reader.nextName().equals("account_data")) reader.skipValue();
        check(ExternalData.parseAccountArray(app, reader));

        String sealed = ExternalData.toJson(app, accounts, true);
        // The encrypted document must contain neither a secret nor a backup code in clear.
        assertFalse(sealed.contains("JBFHX9CSUMMI2IFV") || sealed.contains("222"));
        check(ExternalData.readExport(app, new ByteArrayInputStream(sealed.getBytes(StandardCharsets.UTF_8))));
    }

    /** The sync takes this as an unreadable file and writes a new one, so no account is lost. */
    @Test(expected = IOException.class)
    public void exportWithoutAccountDataIsUnreadable() throws Exception {
        // A document with metadata but no account_data must raise IOException rather than return
        // an empty list.
        ExternalData.readExport(Host.app(), new ByteArrayInputStream("{\"metadata\":{}}".getBytes(StandardCharsets.UTF_8)));
    }

    private void check(List<Account2> read) {
        // The keyless account is not read back, so only alice and bob remain. Bob reads back with
        // sort order 1, and his missing backup codes become an empty list, not null.
        assertEquals(2, read.size());
        Account2 a = read.get(0), b = read.get(1);
        assertEquals("alice", a.label);
        assertEquals("JBFHX9CSUMMI2IFV", a.getSecret());
        assertEquals(7, a.providerId);
        assertEquals(Arrays.asList("111", "222"), a.backupCodes);
        assertArrayEquals(new byte[]{1, 2, 3}, Base64.decode(a.imageBase64, Base64.DEFAULT));
        assertEquals("bob", b.label);
        assertEquals("GEZDGNBV", b.getSecret());
        assertEquals(1, b.sortOrder);
        assertEquals(0, b.backupCodes.size());
    }
}
