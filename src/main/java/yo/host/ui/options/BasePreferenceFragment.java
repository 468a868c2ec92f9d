package yo.host.ui.options;

import android.os.Bundle;

import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

/**
 * A settings page. Subclasses add their preferences in onCreate and hear the changes of those
 * they listen to in onPreferenceChange.
 */
public class BasePreferenceFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // the preferences are added by the subclass's onCreate
    }

    /**
     * Accepts the new value.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning true lets the preference store the value; returning false would reject it.
        // Subclasses override this to act on the keys they listen to.
        return true;
    }
}
