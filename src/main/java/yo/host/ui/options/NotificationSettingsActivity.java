/*
 * Hosts NotificationSettingsFragment in the activity's content area. The fragment inflates
 * R.xml.notification_settings, fills each switch and the theme list from NotificationSettings, and
 * sets itself as their change listener. Each change goes straight to the matching
 * NotificationSettings setter in onPreferenceChange, and returning true lets the preference take
 * the new value. The theme list's values come from themes and its shown names from the translated
 * themeNames, matched by index.
 */
package yo.host.ui.options;

import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;

import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.host.model.provider.NotificationSettings;

/**
 * The weather notification's settings, opened from the notification's configure button.
 */
public class NotificationSettingsActivity extends BaseSettingsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate sets the settings theme and the up arrow before the fragment is added.
        super.onCreate(savedInstanceState);

        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new NotificationSettingsFragment())
                .commit();

        setTitle(RsLocale.translate("Notification"));
    }

    public static class NotificationSettingsFragment extends BasePreferenceFragment {
        /**
         * Theme ids as NotificationSettings stores them, and their names.
         */
        private static final String[] themes = {"default", "day", "night"};
        /**
         * Same order as themes, so names[i] labels themes[i].
         */
        private static final String[] themeNames = {"Default", "Day", "Night"};

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The keys used below must be declared in this xml, since each findPreference result
            // is cast and used directly.
            addPreferencesFromResource(R.xml.notification_settings);

            bindSwitch("enabled", "Show notification", NotificationSettings.isEnabled());
            bindSwitch("temperature", "Temperature in status bar", NotificationSettings.isTemperatureEnabled());
            bindSwitch("lock_screen", "Show on lock screen", NotificationSettings.isEnabledOnLockScreen());
            bindSwitch("forecast", "Weather forecast", NotificationSettings.isForecastEnabled());
            bindSwitch("landscape_notifications", "New landscapes", NotificationSettings.isLandscapeNotificationsEnabled());

            ListPreference theme = (ListPreference) findPreference("theme");
            theme.setTitle(RsLocale.translate("Theme"));
            String[] names = new String[themeNames.length];
            for (int i = 0; i < names.length; i++) {
                names[i] = RsLocale.translate(themeNames[i]);
            }
            theme.setEntries(names);
            theme.setEntryValues(themes);
            // The value is set first so that getEntry returns its translated name for the summary.
            theme.setValue(NotificationSettings.getTheme());
            theme.setSummary(theme.getEntry());
            theme.setOnPreferenceChangeListener(this);
        }

        /**
         * Sets the translated title and the stored state, then sends the switch's changes to
         * onPreferenceChange.
         */
        private void bindSwitch(String key, String title, boolean value) {
            SwitchPreferenceCompat preference = (SwitchPreferenceCompat) findPreference(key);
            preference.setTitle(RsLocale.translate(title));
            preference.setChecked(value);
            preference.setOnPreferenceChangeListener(this);
        }

        /**
         * Each change is written to the settings at once; the notification follows them.
         */
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {
            String key = preference.getKey();
            if ("theme".equals(key)) {
                // The list passes the entry value, one of themes, not its shown name.
                String id = (String) value;
                NotificationSettings.setTheme(id);
                ListPreference theme = (ListPreference) preference;
                // The summary is taken from the new id because the preference stores its new value
                // only after this method returns true.
                preference.setSummary(theme.getEntries()[theme.findIndexOfValue(id)]);
                return true;
            }
            // Every other key here belongs to a switch, whose new value is a Boolean.
            boolean on = (Boolean) value;
            if ("enabled".equals(key)) {
                NotificationSettings.setEnabled(on);
            } else if ("temperature".equals(key)) {
                NotificationSettings.setTemperatureEnabled(on);
            } else if ("lock_screen".equals(key)) {
                NotificationSettings.setEnabledOnLockScreen(on);
            } else if ("forecast".equals(key)) {
                NotificationSettings.setForecastEnabled(on);
            } else if ("landscape_notifications".equals(key)) {
                NotificationSettings.setLandscapeNotificationsEnabled(on);
            }
            // Every change is accepted, including one whose key matches none of the switches and
            // so is written nowhere.
            return true;
        }
    }
}
