/*
 * Stores accounts and pending sync operations in one SQLite database through a single shared
 * helper instance that every static method opens for itself. Account rows keep the TOTP seed
 * encrypted with a key derived from the account's own name, so reads decrypt through
 * accountFromCursor and writes encrypt through toContentValues. saveAccounts merges an imported
 * list into the table by matching decrypted seeds, then drops every row the import did not touch.
 * Errors are caught and reported through CrashLog rather than thrown, so callers see empty lists,
 * null, -1, 0 or false instead.
 */
package drarano.cylocklite.account;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Base64;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import javax.crypto.SecretKey;

import drarano.cylocklite.util.AuthCrypto;
import drarano.cylocklite.util.CrashLog;

/**
 * Custom database extending SQLiteOpenHelper. Exposes static methods for retrieving, storing, and deleting database tables.
 */
public class AccountDatabase extends SQLiteOpenHelper {

    private AccountDatabase(Context context) {
        // Database file name and schema version 10; raising the version makes Android call
        // onUpgrade with the old and new numbers.
        super(context, "cylocklite_db", null, 10);
    }

    /**
     * Lazily created singleton shared by all static methods.
     */
    private static AccountDatabase instance;

    /**
     * Method for safely accessing a single static reference to the AccountDatabase adapter object.
     * @param context
     * @return AccountDatabase adapter object
     */
    public static synchronized AccountDatabase getInstance(Context context) {
        // The method is synchronized, so concurrent first calls still create only one helper; it
        // keeps the application context rather than the caller's, so no short-lived context is
        // held by the static field.
        if (instance == null) {
            instance = new AccountDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only on a fresh install, so both tables are created here at the current version.
        AccountSchema.createTable(db);
        SyncOpsSchema.createSyncOpsTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each schema helper checks the version range itself and applies only the steps that range
        // needs.
        AccountSchema.upgradeTable(db, oldVersion, newVersion);
        SyncOpsSchema.migrateSyncOpsTable(db, oldVersion, newVersion);
    }

    // Getters

    public static void updateOrders(Context context, ArrayList<Account2> accounts) {
        // Writes each account's sortOrder to its row by _id, all in one transaction, so either
        // every order changes or, if any update throws, none do.
        SQLiteDatabase db = getInstance(context).getWritableDatabase();
        ContentValues cv;
        // One argument array is reused for every row; only its single element is replaced per
        // account.
        String args[] = {"0"};

        db.beginTransaction();
        try {
            for (Account2 account: accounts) {
                cv = new ContentValues();
                cv.put("acc_order", account.sortOrder);
                args[0] = String.valueOf(account.id);
                db.update("acc_table", cv, "_id = ?", args);
            }

            // Without this call, endTransaction rolls back every update made in the loop.
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            CrashLog.reportException("AppDb", ex);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Reads only id, name and widget flag, in display order, for lists that do not need the
     * decrypted seed.
     */
    public static ArrayList<WidgetItem> getAccountSummaries(Context context) {
        SQLiteDatabase db = getInstance(context).getReadableDatabase();
        ArrayList<WidgetItem> list = new ArrayList<>();
        Cursor cursor = db.query("acc_table",
                new String[]{"_id", "acc_name", "acc_is_widget"},
                null,
                null,
                null,
                null,
                "acc_order ASC");
        try {
            while (cursor.moveToNext()) {
                WidgetItem item = new WidgetItem();
                item.key = cursor.getLong(cursor.getColumnIndex("_id"));
                item.label = cursor.getString(cursor.getColumnIndex("acc_name"));
                // The flag is stored as an integer; any nonzero value counts as enabled.
                item.enabled = cursor.getInt(cursor.getColumnIndex("acc_is_widget")) != 0;
                list.add(item);
            }
        } catch (Exception ex) {
            CrashLog.reportException("AppDb", ex);
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Returns fully decrypted accounts whose widget flag equals 1, in acc_order order.
     */
    public static ArrayList<Account2> getWidgetAccounts(Context context) {
        ArrayList<Account2> list = new ArrayList<>();
        SQLiteDatabase db = getInstance(context).getReadableDatabase();
        Cursor cursor = db.query("acc_table", null,
                "acc_is_widget = ?", new String[]{"1"},
                null, null,
                "acc_order ASC");
        try {
            while (cursor.moveToNext()) {
                list.add(accountFromCursor(context, cursor));
            }
        } catch (Exception ex) {
            CrashLog.reportException("AppDb", ex);
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * Loads every account in display order; if a row fails partway, the accounts read before it
     * are still returned.
     */
    public static ArrayList<Account2> getAccounts(Context context) {
        SQLiteDatabase db = getInstance(context).getReadableDatabase();
        ArrayList<Account2> list = new ArrayList<>();
        Cursor cursor = db.query("acc_table", null, null, null, null, null, "acc_order ASC");
        try {
            while (cursor.moveToNext()) {
                list.add(accountFromCursor(context, cursor));
            }
        } catch (Exception ex) {
            CrashLog.reportException("AppDb", ex);
        } finally {
            cursor.close();
        }

        return list;
    }

    /**
     * Returns null when no row has this id or the row cannot be read.
     */
    public static Account2 getAccount(Context context, long acc_id) {
        String selection = "_id=" + String.valueOf(acc_id);
        SQLiteDatabase db = getInstance(context).getReadableDatabase();
        Cursor cursor = db.query("acc_table", null, selection, null, null, null, null);
        Account2 account = null;
        try {
            if (cursor.moveToNext()) {
                account = accountFromCursor(context, cursor);
            }
        } catch (Exception ex) {
            CrashLog.reportException("AppDb", ex);
        } finally {
            cursor.close();
        }
        return account;
    }

    /**
     * Decrypts every stored seed and returns the name of the account whose plaintext seed equals
     * match, or null when none does. Rows whose key cannot be derived are left out of the lookup.
     * If two rows share a seed, the one read later overwrites the earlier in the map, and the
     * query sets no order.
     */
    public static String findNameBySeed(Context context, String match) {
        SQLiteDatabase db = getInstance(context).getReadableDatabase();
        HashMap<String, String> seedLookup = new HashMap<>();

        // Pull the account list and cycle through it to 1) decrypt account seeds and 2) build lookup table
        Cursor cursor = db.query("acc_table",
                new String[]{"_id", "acc_name", "acc_totp_seed"},
                null,
                null,
                null,
                null,
                null);
        try {
            while (cursor.moveToNext()) {
                // Set account name to seed lookup
                String name = cursor.getString(cursor.getColumnIndex("acc_name"));
                String bufferName = cursor.getString(cursor.getColumnIndex("acc_totp_seed"));
                // The decryption key comes from the stored account name, so a seed can only be
                // read back with the name it was saved under.
                SecretKey key = AuthCrypto.deriveKey(name.toCharArray());

                if (null != key)
                    seedLookup.put(AuthCrypto.decrypt(bufferName, key), name);
            }
        } catch (Exception ex) {
            CrashLog.reportException("AppDb", ex);
        } finally {
            cursor.close();
        }

        return seedLookup.containsKey(match) ? seedLookup.get(match) : null;
    }

    // Converters / Builders

    private static Account2 accountFromCursor(Context context, Cursor cursor) {
        // Builds an Account2 from the current cursor row; the caller positions the cursor and owns
        // it.
        Account2 account = new Account2(context);

        account.id = cursor.getLong(cursor.getColumnIndex("_id"));
        account.label = cursor.getString(cursor.getColumnIndex("acc_name"));
        account.providerId = cursor.getInt(cursor.getColumnIndex("acc_provider"));
        account.sortOrder = cursor.getLong(cursor.getColumnIndex("acc_order"));

        String img_data = cursor.getString(cursor.getColumnIndex("acc_bcodes_imgpath"));
        // Empty string and null both leave the account without an image path, mirroring
        // toContentValues, which stores "" when there is no image.
        if (img_data != null && img_data.isEmpty()) {
            account.imagePath = null;
        } else {
            account.imagePath = img_data;
        }

        String bcode_raw = cursor.getString(cursor.getColumnIndex("acc_bcodes"));
        if (bcode_raw != null && !bcode_raw.isEmpty()) {
            // Backup codes are stored as one ";"-joined string, so "a1;b2" becomes the two codes
            // a1 and b2.
            account.setBackupCodes(bcode_raw.split(";"));
        }

        String seed = cursor.getString(cursor.getColumnIndex("acc_totp_seed"));
        SecretKey key = AuthCrypto.deriveKey(account.label.toCharArray());

        // If no key can be derived, the secret is left unset.
        if (null != key)
            account.setSecret(AuthCrypto.decrypt(seed, key));

        return account;
    }

    /**
     * Returns null when the account or its secret is null, which callers treat as invalid input.
     * Name and encrypted seed are written together, with the seed encrypted under a key from the
     * current label, so a renamed account is re-encrypted under its new name.
     */
    private static ContentValues toContentValues(Account2 ao) {
        ContentValues cv = null;
        byte seed[] = null;

        if (ao != null) {
            if (ao.getSecret() != null) {
                cv = new ContentValues();
                cv.put("acc_name", ao.label);
                cv.put("acc_provider", ao.providerId);
                cv.put("acc_order", ao.sortOrder);

                if (ao.hasImage()) {
                    cv.put("acc_bcodes_imgpath", ao.imagePath);
                } else {
                    cv.put("acc_bcodes_imgpath", "");
                }

                // Joined with ";" as the inverse of the split in accountFromCursor; an empty list
                // is stored as "".
                if (ao.backupCodes.size() > 0) {
                    cv.put("acc_bcodes", TextUtils.join(";", ao.backupCodes));
                } else {
                    cv.put("acc_bcodes", "");
                }

                SecretKey key = AuthCrypto.deriveKey(ao.label.toCharArray());

                // When no key can be derived, acc_totp_seed is left out of the values entirely.
                if (null != key) {
                    seed = ao.getSecret().getBytes();
                    cv.put("acc_totp_seed", AuthCrypto.encrypt(seed, key));
                }
            }
        }
        return cv;
    }

    // Insertion / Updating / Deletion

    public static long insertAccount(Context context, Account2 account) {
        long result = -1;
        SQLiteDatabase db = getInstance(context).getWritableDatabase();

        // Start transaction block
        db.beginTransaction();

        try {
            ContentValues cv = toContentValues(account);

            if (null != cv) {
                result = db.insert("acc_table", null, cv);
                cv = new ContentValues();
                // The new row's order is set to its own row id, so an account inserted as row 7
                // gets acc_order 7; both writes share the transaction.
                cv.put("acc_order", result);
                db.update("acc_table", cv, "_id = ?", new String[]{String.valueOf(result)});
            } else {
                // Throwing here skips setTransactionSuccessful, so the caller gets -1 and nothing
                // is written.
                throw new Exception("Invalid AccountObject");
            }

            db.setTransactionSuccessful();
        } catch (Exception ex) {
            CrashLog.reportException("AppDb", ex);
        } finally {
            db.endTransaction();
        }

        return result;
    }

    /**
     * Rewrites every mapped column of the row matching account.id, outside a transaction; invalid
     * accounts are only reported.
     */
    public static void updateAccount(Context context, Account2 account) {
        SQLiteDatabase db = getInstance(context).getWritableDatabase();

        String where = "_id = " +String.valueOf(account.id);

        try {
            ContentValues cv = toContentValues(account);

            if (null != cv) {
                db.update("acc_table", cv, where, null);
            } else {
                throw new Exception("Invalid AccountObject");
            }


        } catch (Exception ex) {
            CrashLog.reportException("AppDb", ex);
        }
    }

    public static void setWidgetFlag(Context context, long id, boolean isWidget) {
        SQLiteDatabase db = getInstance(context).getWritableDatabase();
        try {
            ContentValues cv = new ContentValues();
            // Stored as 1 or 0, which is the form getWidgetAccounts and getAccountSummaries read
            // back.
            cv.put("acc_is_widget", isWidget);
            db.update("acc_table", cv, "_id = ?", new String[]{String.valueOf(id)});
        } catch (Exception ex) {
            CrashLog.reportException("AppDb", ex);
        }
    }

    /**
     * Removes the account's barcode image file first, then the row; returns true only when exactly
     * one row was deleted.
     */
    public static boolean deleteAccount(Context context, long id) {
        boolean result;
        String where = "_id = ?";
        String args[] = {String.valueOf(id)};
        SQLiteDatabase db = getInstance(context).getWritableDatabase();

        try {
            Cursor cursor = db.query("acc_table", new String[]{"acc_bcodes_imgpath"}, where, args, null, null, null);

            // A missing row or empty path means there is no file to remove, and the row delete
            // still runs.
            if (cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndex("acc_bcodes_imgpath"));

                if (path != null && !path.isEmpty()) {
                    File file = new File(path);

                    if (file.exists()) {
                        file.delete();
                    }
                }
            }

            cursor.close();
        } catch (Exception ex) {
            CrashLog.reportException("AppDb", ex);
        }

        db.beginTransaction();
        try {
            result = db.delete("acc_table", where, args) == 1;
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            result = false;
            CrashLog.reportException("AppDb", ex);
        } finally {
            db.endTransaction();
        }

        return result;
    }

    /**
     * Deletes every stored barcode image file, then every account row, returning how many rows
     * were removed.
     */
    public static int deleteAllAccounts(Context context) {
        int count = 0;
        SQLiteDatabase db = getInstance(context).getWritableDatabase();

        Cursor cursor = db.query("acc_table", new String[]{"acc_bcodes_imgpath"}, null, null, null, null, null);

        // Each file deletion has its own try, so one bad path does not stop the rest from being
        // removed.
        while (cursor.moveToNext()) {
            try {
                String path = cursor.getString(cursor.getColumnIndex("acc_bcodes_imgpath"));

                if (path != null && !path.isEmpty()) {
                    File file = new File(path);

                    if (file.exists()) {
                        file.delete();
                    }
                }
            } catch (Exception ex) {
                CrashLog.reportException("AppDb", ex);
            }
        }

        cursor.close();

        db.beginTransaction();
        try {
            // The "1" where clause matches every row and makes delete report the count of removed
            // rows.
            count = db.delete("acc_table", "1", null);
            db.setTransactionSuccessful();
        } catch (Exception ex) {
            CrashLog.reportException("AppDb", ex);
        } finally {
            db.endTransaction();
        }

        return count;
    }

    /**
     * Makes the table match the given list: accounts whose decrypted seed matches an existing row
     * update that row, others are inserted, and rows matching no given account are deleted. For
     * existing rows with seeds s1 and s2 and a list holding s2 and s3, the s2 row is updated, s3
     * is inserted and the s1 row is removed.
     */
    public static void saveAccounts(Context context, ArrayList<Account2> accounts) {
        ContentValues cv;
        long rowId;
        SQLiteDatabase db = getInstance(context).getWritableDatabase();

        // Reset all rows in the accounts table to "isTouched = false"
        cv = new ContentValues();
        cv.put("acc_is_touched", false);
        // Every row starts untouched; only rows written below are marked touched, so the final
        // delete removes the rest.
        db.update("acc_table", cv, null, null);

        // Find existing rows and build a decrypted seed to row id dictionary for lookup
        HashMap<String, Long> seedLookup = new HashMap<>();

        // Pull the account list and cycle through it to 1) decrypt account seeds and 2) build lookup table
        Cursor cursor = db.query("acc_table",
                new String[] {"_id", "acc_name", "acc_totp_seed"},
                null,
                null,
                null,
                null,
                null);
        try {
            while (cursor.moveToNext()) {
                String name = cursor.getString(cursor.getColumnIndex("acc_name"));
                String bufferName = cursor.getString(cursor.getColumnIndex("acc_totp_seed"));
                long id = cursor.getLong(cursor.getColumnIndex("_id"));
                SecretKey key = AuthCrypto.deriveKey(name.toCharArray());

                // Maps plaintext seed to row id; rows whose key cannot be derived are absent, so
                // an imported account with that seed is inserted as new.
                if (null != key)
                    seedLookup.put(AuthCrypto.decrypt(bufferName, key), id);
            }
        } catch (Exception ex) {
            CrashLog.reportException("AppDb", ex);
        } finally {
            cursor.close();
        }

        // Start transaction block
        db.beginTransaction();

        try {
            // Cycle through all imported accounts
            for (int i = 0; i < accounts.size(); i++) {
                // Write an imported barcode image to a new file
                if (accounts.get(i).imageBase64 != null) {
                    File file;
                    // Asks for new file names until one does not exist yet, so an existing image
                    // is never overwritten.
                    do {
                        file = accounts.get(i).newImageFile();
                    } while (file.exists());
                    try {
                        // A malformed Base64 string throws IllegalArgumentException, which is
                        // caught below, leaving the account's imagePath unchanged.
                        byte[] image = Base64.decode(accounts.get(i).imageBase64, Base64.DEFAULT);
                        FileOutputStream stream = new FileOutputStream(file);
                        try {
                            stream.write(image);
                        } finally {
                            stream.close();
                        }
                        accounts.get(i).imagePath = file.getAbsolutePath();
                    } catch (FileNotFoundException e) {
                        CrashLog.reportException("AppDb", e);
                    } catch (IOException | IllegalArgumentException e) {
                        CrashLog.reportException("AppDb", e);
                    }
                }

                cv = toContentValues(accounts.get(i));
                // Accounts with no secret give null values and are skipped, so they neither update
                // nor protect any row.
                if (null != cv) {
                    // Set status to touched
                    cv.put("acc_is_touched", true);
                    if (seedLookup.containsKey(accounts.get(i).getSecret())) {
                        // Record update
                        rowId = seedLookup.get(accounts.get(i).getSecret());
                        db.update("acc_table", cv, "_id = ?", new String[]{String.valueOf(rowId)});
                    } else {
                        // Record insertion
                        rowId = db.insert("acc_table", null, cv);
                        // Recording the new row means a later account in the same list with the
                        // same secret updates this row instead of inserting a duplicate.
                        seedLookup.put(accounts.get(i).getSecret(), rowId);
                    }
                }
            }

            // Runs inside the transaction, so if any write above throws, the rollback also keeps
            // the untouched rows.
            db.delete("acc_table", "acc_is_touched = 0", null);

            db.setTransactionSuccessful();
        } catch (Exception ex) {
            CrashLog.reportException("AppDb", ex);
        } finally {
            db.endTransaction();
        }
    }

    // SYNCH OPS

    public static AccountRecord[] getSyncOps(Context context) {
        // Returns null when the queue is empty, otherwise an array in _id order.
        AccountRecord[] ops = null;

        SQLiteDatabase db = getInstance(context).getReadableDatabase();

        Cursor cursor = db.query("sync_ops_table", null, null, null, null, null, "_id ASC");

        int len = cursor.getCount();

        if (len > 0) {
            try {
                ops = new AccountRecord[len];
                while (cursor.moveToNext()) {
                    // The cursor position is the array index, so the first row fills slot 0; if
                    // reading stops on an error, later slots stay null.
                    ops[cursor.getPosition()] = syncOpFromCursor(cursor);
                }

            } catch (Exception ex) {
                CrashLog.reportException("AppDb", ex);
            } finally {
                cursor.close();
            }
        } else {
            cursor.close();
        }

        return ops;
    }

    /**
     * Copies one sync_ops_table row into an AccountRecord; the caller positions and closes the
     * cursor.
     */
    private static AccountRecord syncOpFromCursor(Cursor cursor) {
        AccountRecord op = new AccountRecord();

        op.id = cursor.getLong(cursor.getColumnIndex("_id"));
        op.accountId = cursor.getLong(cursor.getColumnIndex("so_acc_pk"));
        op.opType = cursor.getInt(cursor.getColumnIndex("so_op_type"));
        op.extraData = cursor.getString(cursor.getColumnIndex("so_extra_data"));

        return op;
    }

    public static int deleteAllSyncOps(Context context) {
        int output = 0;
        SQLiteDatabase db = getInstance(context).getWritableDatabase();

        db.beginTransaction();
        try {
           // The "1" where clause clears the whole queue and makes delete return the number of
           // removed rows.
           output = db.delete("sync_ops_table", "1", null);
           db.setTransactionSuccessful();
        } catch (Exception ex) {
            CrashLog.reportException("AppDb", ex);
        } finally {
            db.endTransaction();
        }

        return output;
    }

    /**
     * Queues one operation and returns its row id, or -1 on failure.
     */
    public static long insertSyncOp(Context context, AccountRecord op) {
        long result = -1;

        SQLiteDatabase db = getInstance(context).getWritableDatabase();
        db.beginTransaction();

        try {
            ContentValues cv = new ContentValues();
            cv.put("so_acc_pk", op.accountId);
            cv.put("so_op_type", op.opType);
            // When extraData is null the column is left out, so the row stores NULL there.
            if (op.extraData != null) {
                cv.put("so_extra_data", op.extraData);
            }
            result = db.insert("sync_ops_table", null, cv);

            db.setTransactionSuccessful();
        } catch (Exception ex) {
            CrashLog.reportException("AppDb", ex);
        } finally {
            db.endTransaction();
        }

        return result;
    }

    /**
     * Deletes each given operation by id in one transaction and returns the total rows removed; an
     * id already gone adds 0. A null array throws inside the try, so the result is 0.
     */
    public static int deleteSyncOps(Context context, AccountRecord ops[]) {
        int i, output = 0;

        SQLiteDatabase db = getInstance(context).getWritableDatabase();

        String arg[] = {"0"};

        db.beginTransaction();

        try {
            for (i = 0; i < ops.length; i++) {
                arg[0] = String.valueOf(ops[i].id);
                output += db.delete("sync_ops_table", "_id=?", arg);
            }

            db.setTransactionSuccessful();
        } catch (Exception ex) {
            CrashLog.reportException("AppDb", ex);
        } finally {
            db.endTransaction();
        }

        return output;
    }
}
