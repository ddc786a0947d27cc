/*
 * Keeps the local account table and a log of pending sync operations in step. Each change writes
 * the account data first, then records an AccountRecord whose numeric opType marks the kind of
 * change (1 add, 2 update, 3 delete, 4 reorder), and then asks GDriveSyncService to sync. Add and
 * delete log and request a sync only when their database step succeeds. Reorder asks for a delayed
 * sync, and only when the pref_sync_waiting flag is not already set.
 */
package drarano.cylocklite.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import drarano.cylocklite.GDriveSyncService;
import drarano.cylocklite.R;

import java.util.ArrayList;

public class AccountSync {

    public static long addAccount(Context context, Account2 account) {
        // A negative row id means the insert failed, so nothing is logged and no sync is
        // requested.
        long rowId = AccountDatabase.insertAccount(context, account);
        if (rowId >= 0) {
            AccountRecord recentAdd = new AccountRecord();
            recentAdd.opType = 1;
            recentAdd.accountId = rowId;
            AccountDatabase.insertSyncOp(context, recentAdd);
            GDriveSyncService.requestSync(context);
        }
        return rowId;
    }

    public static void deleteAccount(Context context, long id) {
        // The account is read before deletion because its secret goes into the delete record, and
        // it cannot be read once the row is gone.
        Account2 account = AccountDatabase.getAccount(context, id);

        AccountRecord recentDelete = new AccountRecord();
        recentDelete.opType = 3;
        recentDelete.accountId = id;
        recentDelete.extraData = account.getSecret();
        if (AccountDatabase.deleteAccount(context, id)) {
            AccountDatabase.insertSyncOp(context, recentDelete);
            GDriveSyncService.requestSync(context);
        }

    }

    public static void syncAccounts(Context context, ArrayList<Account2> accounts) {
        AccountDatabase.updateOrders(context, accounts);
        // A reorder record has no accountId, because it covers the whole list's sortOrder values
        // written just above.
        AccountRecord recentOrderUpdate = new AccountRecord();
        recentOrderUpdate.opType = 4;
        AccountDatabase.insertSyncOp(context, recentOrderUpdate);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // If a sync is already flagged as waiting, no new request is made; otherwise the sync runs
        // after 5000 ms.
        boolean isFlagRaised = prefs.getBoolean(context.getString(R.string.pref_sync_waiting), false);
        if(!isFlagRaised)
            GDriveSyncService.requestDelayedSync(context, 5000L);
    }

    public static void updateAccount(Context context, Account2 account) {
        AccountDatabase.updateAccount(context, account);

        AccountRecord recentUpdate = new AccountRecord();
        recentUpdate.opType = 2;
        recentUpdate.accountId = account.id;
        AccountDatabase.insertSyncOp(context, recentUpdate);
        GDriveSyncService.requestSync(context);
    }

}
