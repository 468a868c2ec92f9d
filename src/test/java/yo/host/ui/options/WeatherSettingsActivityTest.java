/*
 * Opens WeatherSettingsActivity in the started app and picks one provider in the current weather
 * picker and one in the forecast picker through their dialogs. It then checks each preference's
 * summary and the provider id that LocationManager puts on a new request for the resolved home id.
 * pick requires the dialog to list more than two entries and to carry a CheckBox view, which it
 * ticks before choosing.
 */
package yo.host.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.CheckBox;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import yo.host.Host;
import yo.host.StartedApp;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;

/**
 * The weather settings of the started app: each provider picker lists the providers, and the one
 * picked for the shown location is what its weather is next asked for with.
 */
public class WeatherSettingsActivityTest extends StartedApp {

	@Test
	public void providersPickedForTheLocationAreUsedByItsRequests() {
		LocationManager manager = Host.geti().getModel().getLocationManager();
		// the main screen has shown home, as on every start after the first
		manager.selectLocation(Location.ID_HOME, true);
		// Requests are made for the resolved id, so the id is taken once home is selected.
		String homeId = manager.resolveHomeId();
		AppCompatActivity activity = Robolectric.setupActivity(WeatherSettingsActivity.class);
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);

		pick(fragment.findPreference("current_weather_provider"), "Open Weather Map");
		assertEquals("Open Weather Map", fragment.findPreference("current_weather_provider").getSummary().toString());
		pick(fragment.findPreference("forecast_provider"), "Foreca");
		assertEquals("Foreca", fragment.findPreference("forecast_provider").getSummary().toString());

		// The labels picked map to the provider ids owm and foreca on the requests.
		assertEquals("owm", manager.createWeatherRequest(homeId, "current").providerId);
		assertEquals("foreca", manager.createWeatherRequest(homeId, "forecast").providerId);
	}

	private static void pick(Preference preference, String label) {
		preference.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// More than two entries shows the picker offers a real choice of providers.
		assertTrue(dialog.getListView().getCount() > 2);
		((CheckBox) shadowOf(dialog).getView()).setChecked(true);
		int index = -1;
		// Entries are matched by prefix, and the last entry that matches is the one kept.
		for (int i = 0; i < dialog.getListView().getCount(); i++) {
			if (dialog.getListView().getItemAtPosition(i).toString().startsWith(label)) index = i;
		}
		shadowOf(dialog).clickOnItem(index);
		// Idles so the pick reaches the preference summary before it is read.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
