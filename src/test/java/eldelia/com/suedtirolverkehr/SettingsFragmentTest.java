/*
 * Checks how SettingsFragment ties the purchase and developer preferences to the sync preferences
 * and to the periodic syncs registered for the app's account. Each test seeds the default shared
 * preferences, starts MainActivity, whose first row is the settings screen, and inspects the
 * preferences and ContentResolver's periodic syncs.
 */
package eldelia.com.suedtirolverkehr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.PeriodicSync;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import eldelia.com.suedtirolverkehr.accounts.GenericAccountService;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    /**
     * The same authority string MainActivityTest checks the sync request against.
     */
    private static final String AUTHORITY = "eldelia.com.suedtirolverkehr";
    private final Context context = RuntimeEnvironment.getApplication();
    private final Account account = GenericAccountService.GetAccount();

    /** The settings screen as MainActivity shows it at start. */
    private SettingsFragment start() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        return (SettingsFragment) activity.getFragmentManager().findFragmentById(R.id.container);
    }

    private List<PeriodicSync> periodicSyncs() {
        // Periodic syncs registered for this account and authority; each period is in seconds.
        return ContentResolver.getPeriodicSyncs(account, AUTHORITY);
    }

    @Test
    public void withoutPurchaseBackgroundSyncIsOffAndCancelled() {
        // A periodic sync already exists before the screen opens, so the empty list at the end
        // shows the screen cancels it without a purchase.
        SyncUtils.setSyncInterval(context, 60L);
        SettingsFragment settings = start();

        CheckBoxPreference backsync = (CheckBoxPreference) settings.findPreference("pref_BackgroundSync");
        assertFalse(backsync.isEnabled());
        assertFalse(backsync.isChecked());
        for (String key : new String[]{"pref_SyncInterval", "pref_BackgroundSync_Map", "pref_notification",
                "pref_notificationRadar", "pref_BackgroundSyncOffice"}) {
            assertFalse(key, settings.findPreference(key).isEnabled());
        }
        assertTrue(periodicSyncs().isEmpty());
        // The developer category is absent without the developer flags.
        assertNull(settings.findPreference("pref_key_dev"));
    }

    @Test
    public void purchaseValueEnablesBackgroundSync() {
        // Only the purchase value changes, and that alone enables the checkbox.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("pref_premium", 86041).commit();
        SettingsFragment settings = start();

        assertTrue(settings.findPreference("pref_BackgroundSync").isEnabled());
    }

    @Test
    public void backgroundSyncAndIntervalScheduleSyncs() {
        // With both developer flags the sync preferences are usable and the developer category is
        // shown.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("pref_premium_dev", true).putBoolean("pref_dev_menu", true).commit();
        SettingsFragment settings = start();
        assertNotNull(settings.findPreference("pref_key_dev"));
        CheckBoxPreference backsync = (CheckBoxPreference) settings.findPreference("pref_BackgroundSync");
        ListPreference interval = (ListPreference) settings.findPreference("pref_SyncInterval");
        // Interval values are minutes and periods seconds: the default shows as one hour and
        // schedules 60 × 60 = 3600, and 120 later schedules 120 × 60 = 7200.
        assertEquals("1 Stunde", interval.getSummary());

        // Ticking the box turns on automatic sync and adds a periodic sync at the current
        // interval.
        backsync.performClick(settings.getPreferenceScreen());
        assertTrue(ContentResolver.getSyncAutomatically(account, AUTHORITY));
        assertEquals(3600, periodicSyncs().get(0).period);
        assertTrue(interval.isEnabled());

        // What the interval dialog does with a chosen entry
        assertTrue(interval.getOnPreferenceChangeListener().onPreferenceChange(interval, "120"));
        // setValue stores the entry, as the dialog does after its listener accepts it.
        interval.setValue("120");
        assertEquals(7200, periodicSyncs().get(0).period);
        assertEquals("2 Stunden", interval.getSummary());

        // Unticking removes the periodic sync and disables the interval.
        backsync.performClick(settings.getPreferenceScreen());
        assertTrue(periodicSyncs().isEmpty());
        assertFalse(interval.isEnabled());

        // Switched on again, the chosen interval stays in force
        backsync.performClick(settings.getPreferenceScreen());
        assertEquals(7200, periodicSyncs().get(0).period);
    }
}
