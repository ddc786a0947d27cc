/*
 * Creates and migrates the SQLite table acc_table that holds accounts. createTable makes the
 * current layout for a new database. upgradeTable runs, in order, every step whose version
 * boundary the upgrade crosses, so upgrading from 7 to 10 runs all three. The last step rewrites
 * each stored seed as ciphertext under a key derived from that row's acc_name, the same derivation
 * Account2.decryptFields applies to the label.
 */
package drarano.cylocklite.account;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import drarano.cylocklite.util.AuthCrypto;

import javax.crypto.SecretKey;

public class AccountSchema {
    /**
     * Already includes every column the upgrade steps add, so a fresh database needs no migration.
     * IF NOT EXISTS makes a repeat call do nothing.
     */
    public static void createTable(SQLiteDatabase db) {
        db.execSQL(
                "CREATE TABLE IF NOT EXISTS acc_table ("
                        + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "acc_name TEXT, "
                        + "acc_provider INTEGER, "
                        + "acc_totp_seed TEXT, "
                        + "acc_bcodes TEXT, "
                        + "acc_bcodes_imgpath TEXT, "
                        + "acc_is_touched INTEGER, "
                        + "acc_is_widget INTEGER, "
                        + "acc_order INTEGER" + ");");
    }

    public static void upgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        // BackUp Codes image filed Add
        if (oldVersion <= 7 && newVersion >= 8) {
            String SQL_ALTER_TABLE_TO_VERSION_8_0 = "ALTER TABLE acc_table ADD COLUMN acc_bcodes_imgpath TEXT";
            db.execSQL(SQL_ALTER_TABLE_TO_VERSION_8_0);
        }

        // Widget support. Add fields to table
        if(oldVersion <= 8 && newVersion >= 9) {
            String ALTER_TABLE_TO_VERSION_9_0[] = new String[] {
                    "ALTER TABLE acc_table ADD COLUMN acc_is_touched INTEGER",
                    "ALTER TABLE acc_table ADD COLUMN acc_is_widget INTEGER",
            };
            for(String sql : ALTER_TABLE_TO_VERSION_9_0) {
                db.execSQL(sql);
            }
        }

        // Encrypt stored seeds with a key derived from the account name
        if(oldVersion <= 9 && newVersion >= 10) {
            // Reads all rows and closes the cursor before any update, so rows are never rewritten
            // while the cursor is still open. Both arrays are indexed by cursor position.
            Cursor cursor = db.query("acc_table", new String[]{"_id",
                            "acc_name", "acc_totp_seed"},
                    null, null, null, null, null);
            long ids[] = new long[cursor.getCount()];
            String seeds[] = new String[cursor.getCount()];
            while (cursor.moveToNext()) {
                ids[cursor.getPosition()] = cursor.getLong(cursor.getColumnIndex("_id"));
                String decrypted_seed =
                        cursor.getString(cursor.getColumnIndex("acc_totp_seed"));
                SecretKey key = AuthCrypto.deriveKey(cursor.getString(cursor.getColumnIndex("acc_name")).toCharArray());
                // If key derivation fails for a row, its seed is written back as NULL.
                if(key != null) {
                    seeds[cursor.getPosition()] = AuthCrypto.encrypt(decrypted_seed.getBytes(), key);
                }
                else {
                    seeds[cursor.getPosition()] = null;
                }
            }
            cursor.close();
            // update old seeds

            String[] whereArgs = new String[1];
            whereArgs[0] = "0";
            // Each row is updated by its _id, reusing the single whereArgs slot.
            for(int i = 0; i < ids.length; i ++) {
                whereArgs[0] = String.valueOf(ids[i]);
                ContentValues newCv = new ContentValues();
                newCv.put("acc_totp_seed", seeds[i]);
                db.update("acc_table", newCv, "_id = ?",
                        whereArgs);
            }
        }
    }
}
