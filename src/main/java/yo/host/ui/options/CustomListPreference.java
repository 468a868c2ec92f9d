package yo.host.ui.options;

import android.content.Context;

import androidx.preference.ListPreference;

/**
 * A list preference made in code whose value is kept by the app's model, not in the shared
 * preferences.
 */
public class CustomListPreference extends ListPreference {

    public CustomListPreference(Context context) {
        super(context);
        // Because the preference is not persistent, a chosen value is not written to the shared
        // preferences; the listener has to store it.
        setPersistent(false);
    }
}
