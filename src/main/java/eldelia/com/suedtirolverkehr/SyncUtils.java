package eldelia.com.suedtirolverkehr;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import eldelia.com.suedtirolverkehr.accounts.GenericAccountService;

/**
 * Registers the app's single sync account and schedules syncs for one content authority. Every
 * method uses the account from GenericAccountService.GetAccount, so all of them act on the same
 * schedule.
 */
public class SyncUtils {
    private static final String CONTENT_AUTHORITY = "eldelia.com.suedtirolverkehr";
    private static final String PREF_SETUP_COMPLETE = "setup_complete";
    private static String TAG = "SyncUtils Verkehr";

    public static final long SECONDS_PER_MINUTE = 60L;
    public static final long SYNC_INTERVAL_IN_MINUTES = 60L;
    public static void CreateSyncAccount(Context context) {
        boolean newAccount = false;
        boolean setupComplete = PreferenceManager
                .getDefaultSharedPreferences(context).getBoolean(PREF_SETUP_COMPLETE, false);

        final Account account = GenericAccountService.GetAccount();

        final AccountManager accountManager =
                (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);

        // This returns false when the account already exists, so setIsSyncable here and newAccount
        // both take effect only on first creation.
        if (accountManager.addAccountExplicitly(account, null, null)) {
            // Inform the system that this account supports sync
            ContentResolver.setIsSyncable(account, CONTENT_AUTHORITY, 1);
            newAccount = true;
        }
        // Schedule an initial sync if we detect problems with either our account or our local
        // data has been deleted. (Note that it's possible to clear app data WITHOUT affecting
        // the account list, so wee need to check both.)
        if (newAccount || !setupComplete) {
            TriggerRefresh();
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean(PREF_SETUP_COMPLETE, true).commit();
        }
    }
    /**
     * SYNC_INTERVALL is in minutes, but addPeriodicSync takes seconds. For example, 60 minutes
     * gives 3600 seconds.
     */
    public static void setSyncInterval(Context context,  long SYNC_INTERVALL) {
        long SYNC_INTERVAL =  SYNC_INTERVALL * SECONDS_PER_MINUTE;
        final Account account = GenericAccountService.GetAccount();
        // Periodic syncs are keyed by account, authority and extras. The empty Bundle therefore
        // has to match the one passed to addPeriodicSync below, or the old entry is not removed.
        ContentResolver.removePeriodicSync(account,CONTENT_AUTHORITY, new Bundle());
        // Enable synchronization
        ContentResolver.setIsSyncable(account,CONTENT_AUTHORITY, 1);
        // Recommend a schedule for automatic synchronization. The system may modify this based
        // on other schedule syncs and network utilization.
        ContentResolver.addPeriodicSync(
                account,
                CONTENT_AUTHORITY,
                new Bundle(),
                SYNC_INTERVAL
        );
        Log.d(TAG, "Add new Sync: " + SYNC_INTERVAL  + " Seconds");
    }
    /**
     * Replaces the periodic schedule with automatic sync. The account stays syncable, and any
     * periodic entry from setSyncInterval is dropped first.
     */
    public static void setAutoSync(Context context) {
        final Account account = GenericAccountService.GetAccount();
        ContentResolver.removePeriodicSync(account,CONTENT_AUTHORITY, new Bundle());
        // Enable synchronization
        ContentResolver.setIsSyncable(account,CONTENT_AUTHORITY, 1);
        ContentResolver.setSyncAutomatically(account,CONTENT_AUTHORITY, true);
    }
    /**
     * Removes only the periodic schedule. The account stays syncable and the setSyncAutomatically
     * setting is left unchanged, so manual and automatic syncs can still run.
     */
    public static void CancelSync(Context context) {
        final Account account = GenericAccountService.GetAccount();
        ContentResolver.setIsSyncable(account,CONTENT_AUTHORITY, 1);
        ContentResolver.removePeriodicSync(account,CONTENT_AUTHORITY, new Bundle());
    }

    /**
     * Requests a one-off sync for the same account and authority that the periodic schedule uses.
     */
    public static void TriggerRefresh() {
        Log.i(TAG, "perform sync NOW");
        final Bundle b = new Bundle();
        // Disable sync backoff and ignore sync preferences. In other words...perform sync NOW!
        b.putBoolean(
                ContentResolver.SYNC_EXTRAS_MANUAL, true);
        b.putBoolean(
                ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(
                GenericAccountService.GetAccount(),
                CONTENT_AUTHORITY,
                b);
    }
}
