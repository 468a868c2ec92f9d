/*
 * Shows the sound settings screen. The activity places a preference fragment in its content. That
 * fragment loads the saved volume onto a bar when created, and writes the bar's value back when
 * paused.
 */
package yo.host.ui.options;

import android.os.Bundle;

import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.host.model.provider.SoundSettings;

/**
 * The sound volume, set with the rain sound playing while its bar is dragged.
 */
public class SoundSettingsActivity extends BaseSettingsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SoundSettingsFragment())
                .commit();

        setTitle(RsLocale.translate("Sound"));
    }

    public static class SoundSettingsFragment extends BasePreferenceFragment {
        private SoundPreference volumePreference;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.sound_settings);

            // The "volume" entry of sound_settings must be a SoundPreference, or this cast throws.
            volumePreference = (SoundPreference) findPreference("volume");
            volumePreference.setTitle(RsLocale.translate("Volume"));
            // The bar runs from 0 to 100 for volumes 0 to 1.
            volumePreference.setSavedProgress(Math.round(SoundSettings.getVolume() * 100));
        }

        @Override
        public void onPause() {
            // Progress 37 becomes 37 / 100f = 0.37. Float division keeps the fraction that integer
            // division would drop.
            SoundSettings.setVolume(volumePreference.getProgress() / 100f);
            // The volume is saved first, so progress is read before the sound is released.
            volumePreference.releaseSound();
            super.onPause();
        }
    }
}
