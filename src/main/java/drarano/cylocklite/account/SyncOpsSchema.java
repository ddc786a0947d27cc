/*
 * Holds the DDL for sync_ops_table: one script for fresh installs and one for upgrades from schema
 * version 2 or lower.
 */
package drarano.cylocklite.account;

import android.database.sqlite.SQLiteDatabase;

/**
 * Class containing scripts for interfacing with sync_ops_table
 */
public class SyncOpsSchema {

    public static void createSyncOpsTable(SQLiteDatabase db) {
        final String script =
                "CREATE TABLE IF NOT EXISTS sync_ops_table (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        "so_acc_pk INTEGER, " +
                        "so_op_type INTEGER, " +
                        "so_extra_data TEXT" +
                        ");";
        // IF NOT EXISTS makes repeated runs harmless.
        db.execSQL(script);
    }

    public static void migrateSyncOpsTable(SQLiteDatabase db, int oldVersion, int newVersion) {
        // If database is being changed from version 2 or lower to 3 or higher, create sync_ops_table
        if (oldVersion <= 2 && newVersion >= 3) {
            // Create Table
            final String script =
                    "CREATE TABLE IF NOT EXISTS sync_ops_table (" +
                            "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "so_acc_pk INTEGER, " +
                            "so_op_type INTEGER, " +
                            "so_extra_data TEXT" +
                            ");";
            db.execSQL(script);
        }
    }
}
