/*
 * A preference screen that loads its items from XML, keeps their enabled and checked states
 * consistent, and passes sync changes on to SyncUtils. At creation it shows the chosen interval's
 * label as the summary, hides the developer group unless pref_dev_menu is set, and locks
 * background sync off unless a premium condition holds. Options that depend on background sync are
 * enabled only while it is checked; otherwise any scheduled sync is cancelled. Later, change
 * listeners reschedule the sync when the interval changes, and start or cancel sync along with the
 * dependent options when background sync is toggled.
 */
package eldelia.com.suedtirolverkehr;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;

public class SettingsFragment extends PreferenceFragment {
    private ListPreference preference_intervall;
    /**
     * These are filled by findPreference in onCreate. Each key must exist in R.xml.preferences
     * with the matching type, or the cast fails, and the listeners rely on these fields.
     */
    private CheckBoxPreference preference_backsync, preference_backsyncOffice, preference_backsyncMap, preference_notification, preference_notificationRadar, preference_premium_dev;
    private int preference_premium_value;
    private Boolean preference_dev_menu;
    private String TAG ="PreferenceFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        preference_intervall = (ListPreference) findPreference("pref_SyncInterval");
        preference_backsync = (CheckBoxPreference) findPreference("pref_BackgroundSync");
        preference_backsyncOffice = (CheckBoxPreference) findPreference("pref_BackgroundSyncOffice");
        preference_backsyncMap = (CheckBoxPreference) findPreference("pref_BackgroundSync_Map");
        preference_notification = (CheckBoxPreference) findPreference("pref_notification");
        preference_notificationRadar = (CheckBoxPreference) findPreference("pref_notificationRadar");
        preference_premium_dev = (CheckBoxPreference) findPreference("pref_premium_dev");
        // get settings
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Both settings fall back to 0 and false when they have never been stored.
        preference_premium_value = prefs.getInt("pref_premium",0);
        preference_dev_menu = prefs.getBoolean("pref_dev_menu", false);

        // set intervall text
        int index = preference_intervall.findIndexOfValue(preference_intervall.getValue());
        String entry = (String) preference_intervall.getEntries()[index];
        preference_intervall.setSummary(entry);

        // activate developer section
        if (!preference_dev_menu) {
            PreferenceScreen preferenceScreen = getPreferenceScreen();
            PreferenceGroup preferenceGroup = (PreferenceGroup) findPreference("pref_key_dev");
            preferenceScreen.removePreference(preferenceGroup);
        }

        // disable background sync unless premium is active
        if (!preference_premium_dev.isChecked() && preference_premium_value != 86041) {
            preference_backsync.setEnabled(false);
            preference_backsync.setChecked(false);
        } else {
            preference_backsync.setEnabled(true);
        }

        // disable more settings if autosync disabled
        if (preference_backsync.isChecked()) {
            preference_intervall.setEnabled(true);
            preference_backsyncMap.setEnabled(true);
            preference_notification.setEnabled(true);
            preference_notificationRadar.setEnabled(true);
            preference_backsyncOffice.setEnabled(true);
        } else {
            preference_intervall.setEnabled(false);
            preference_backsyncMap.setEnabled(false);
            preference_notification.setEnabled(false);
            preference_notificationRadar.setEnabled(false);
            preference_backsyncOffice.setEnabled(false);
            // Opening the screen with background sync off also cancels any sync that is already
            // scheduled.
            SyncUtils.CancelSync(getActivity());
        }

        //define action when preference change
        preference_intervall.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Log.d(TAG, "preference_intervall.setOnPreferenceChangeListener with Value: " + newValue.toString());
                // List values must be numeric strings. Only intervals strictly between 0 and 1440
                // (24*60) reach SyncUtils. For example, 30 is applied, while 0 or 1440 only update
                // the summary. Returning true still saves the new value.
                long interval = Long.parseLong(newValue.toString());

                if (interval > 0 && interval < 24 * 60) {
                    SyncUtils.setSyncInterval(getActivity(), interval);
                }
                int index = preference_intervall.findIndexOfValue(newValue.toString());
                String entry = (String) preference_intervall.getEntries()[index];
                preference_intervall.setSummary(entry);
                return true;
            }
        });

        preference_backsync.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Log.d(TAG, "preference_autosync.setOnPreferenceChangeListener");
                // Switching on checks the map and office options and applies the interval that
                // the interval list shows.
                if (Boolean.valueOf(newValue.toString())) {
                    preference_intervall.setEnabled(true);
                    preference_backsyncMap.setEnabled(true);
                    preference_backsyncMap.setChecked(true);
                    // setDefaultValue changes only the value used when nothing is stored, not the
                    // current checked state.
                    preference_backsyncMap.setDefaultValue(true);
                    preference_notification.setEnabled(true);
                    preference_notificationRadar.setEnabled(true);
                    preference_backsyncOffice.setEnabled(true);
                    preference_backsyncOffice.setChecked(true);
                    SyncUtils.setAutoSync(getActivity());
                    SyncUtils.setSyncInterval(getActivity(), Long.parseLong(preference_intervall.getValue()));
                } else {
                    // Switching off disables the dependent options but unchecks only the map
                    // option. The office and notification boxes keep their checked state.
                    preference_intervall.setEnabled(false);
                    preference_backsyncMap.setEnabled(false);
                    preference_backsyncMap.setChecked(false);
                    preference_backsyncMap.setDefaultValue(false);
                    preference_notification.setEnabled(false);
                    preference_notificationRadar.setEnabled(false);
                    preference_backsyncOffice.setEnabled(false);
                    SyncUtils.CancelSync(getActivity());
                }
                return true;
            }
        });

        preference_backsyncMap.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {


                // The map option accepts every change without further action, and returning true
                // lets it be saved.
                return true;
            }
        });
    }
}
