/*
 * Tests how AccountSync and AccountDatabase record account changes. Adding, updating, reordering
 * and deleting write rows with the seed stored encrypted, queue one sync op per change, and start
 * GDriveSyncService with the SYNC_APPDATA action. The second test checks that saveAccounts merges
 * an incoming list with the stored rows by secret.
 */
package drarano.cylocklite.account;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Base64;

import drarano.cylocklite.GDriveSyncService;
import drarano.cylocklite.Host;
import drarano.cylocklite.R;
import drarano.cylocklite.util.AuthCrypto;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountDatabaseTest {
    private Account2 account(Context app, String label, String secret) {
        Account2 a = new Account2(app);
        a.label = label;
        a.setSecret(secret);
        return a;
    }

    /**
     * Checks a queued op's kind, account row id and extra data.
     */
    private void assertOp(AccountRecord op, int kind, long row, String extra) {
        assertEquals(kind, op.opType);
        assertEquals(row, op.accountId);
        assertEquals(extra, op.extraData);
    }

    /**
     * Consumes the next started service intent and checks its target, action and delay; -1 means
     * the DELAY_SYNC_MS extra is absent.
     */
    private void assertSyncRequested(ShadowApplication shadow, long delay) {
        Intent sync = shadow.getNextStartedService();
        assertEquals(GDriveSyncService.class.getName(), sync.getComponent().getClassName());
        assertEquals("drarano.cylocklite.action.SYNC_APPDATA", sync.getAction());
        assertEquals(delay, sync.getLongExtra("DELAY_SYNC_MS", -1));
    }

    @Test
    public void changesAreStoredEncryptedAndQueuedAsSyncOps() {
        Context app = Host.app();
        ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
        long alice = AccountSync.addAccount(app, account(app, "alice", "JBFHX9CSUMMI2IFV"));
        assertSyncRequested(shadow, -1);
        long bob = AccountSync.addAccount(app, account(app, "bob", "GEZDGNBV"));
        // Drops the sync intent started by bob's add, so the null check below sees only what the
        // keyless add started.
        shadow.clearStartedServices();
        // An account without a secret is refused with -1 and starts no sync.
        assertEquals(-1, AccountSync.addAccount(app, account(app, "nokey", null)));
        assertNull(shadow.getNextStartedService());
        try (Cursor c = AccountDatabase.getInstance(app).getReadableDatabase()
                .rawQuery("SELECT acc_totp_seed, acc_order FROM acc_table WHERE _id = ?", new String[]{"" + alice})) {
            c.moveToFirst();
            // The stored seed decrypts with a key derived from the string "alice", the same as the
            // label. A new row's sort order equals its row id.
            assertEquals("JBFHX9CSUMMI2IFV", AuthCrypto.decrypt(c.getString(0), AuthCrypto.deriveKey("alice".toCharArray())));
            assertEquals(alice, c.getLong(1));
        }
        // The lookup takes the plain secret even though the column holds it encrypted.
        assertEquals("bob", AccountDatabase.findNameBySeed(app, "GEZDGNBV"));

        Account2 b = AccountDatabase.getAccount(app, bob);
        b.label = "robert";
        b.providerId = 4;
        b.setBackupCodes(new String[]{"11", "22"});
        // b came from getAccount, so its secret is already loaded and survives the update with the
        // new label, provider and codes.
        AccountSync.updateAccount(app, b);
        assertSyncRequested(shadow, -1);
        b = AccountDatabase.getAccount(app, bob);
        assertEquals("robert", b.label);
        assertEquals("GEZDGNBV", b.getSecret());
        assertEquals(4, b.providerId);
        assertEquals(Arrays.asList("11", "22"), b.backupCodes);

        ArrayList<Account2> order = AccountDatabase.getAccounts(app);
        // Alice is listed first because her sort order is her smaller row id; setting it to 9
        // moves robert ahead. The reorder requests a sync delayed by 5000 ms.
        order.get(0).sortOrder = 9;
        AccountSync.syncAccounts(app, order);
        assertSyncRequested(shadow, 5000);
        assertEquals("robert", AccountDatabase.getAccounts(app).get(0).label);
        // While pref_sync_waiting is true, another reorder starts no service.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_sync_waiting), true).commit();
        AccountSync.syncAccounts(app, order);
        assertNull(shadow.getNextStartedService());

        AccountSync.deleteAccount(app, alice);
        assertSyncRequested(shadow, -1);
        assertNull(AccountDatabase.getAccount(app, alice));
        AccountRecord[] ops = AccountDatabase.getSyncOps(app);
        // The six ops queue in order: two adds (kind 1), bob's update (kind 2), a reorder with row
        // 0 (kind 4) and, last, alice's delete (kind 3), which carries her plain secret as extra
        // data.
        assertEquals(6, ops.length);
        assertOp(ops[0], 1, alice, null);
        assertOp(ops[1], 1, bob, null);
        assertOp(ops[2], 2, bob, null);
        assertOp(ops[3], 4, 0, null);
        assertOp(ops[5], 3, alice, "JBFHX9CSUMMI2IFV");
        // Both delete calls return the number of ops removed: 2 picked ones, then the remaining 4.
        // An empty queue reads back as null, not an empty array.
        assertEquals(2, AccountDatabase.deleteSyncOps(app, new AccountRecord[]{ops[0], ops[1]}));
        assertEquals(4, AccountDatabase.deleteAllSyncOps(app));
        assertNull(AccountDatabase.getSyncOps(app));
    }

    @Test
    public void saveAccountsMergesBySecret() throws Exception {
        Context app = Host.app();
        // Merging by secret renames the stored alice to alice2 under the same row id. Bob is not
        // in the incoming list, and only two rows remain afterwards. Carol is added, and her
        // base64 image is written to a file at imagePath. Carol sorts first because renamed is
        // given sort order 1.
        long alice = AccountDatabase.insertAccount(app, account(app, "alice", "JBFHX9CSUMMI2IFV"));
        AccountDatabase.insertAccount(app, account(app, "bob", "GEZDGNBV"));
        Account2 renamed = account(app, "alice2", "JBFHX9CSUMMI2IFV");
        Account2 added = account(app, "carol", "MZXW6YTB");
        renamed.sortOrder = 1;
        added.imageBase64 = Base64.encodeToString(new byte[]{4, 5}, Base64.DEFAULT);
        AccountDatabase.saveAccounts(app, new ArrayList<>(Arrays.asList(renamed, added)));
        ArrayList<Account2> saved = AccountDatabase.getAccounts(app);
        assertEquals(2, saved.size());
        assertEquals("carol", saved.get(0).label);
        assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(new File(saved.get(0).imagePath).toPath()));
        assertEquals("alice2", saved.get(1).label);
        assertEquals(alice, saved.get(1).id);
        assertEquals("JBFHX9CSUMMI2IFV", saved.get(1).getSecret());
    }
}
