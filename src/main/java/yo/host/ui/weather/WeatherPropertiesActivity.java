package yo.host.ui.weather;

import android.os.Bundle;

import rs.lib.locale.RsLocale;

import yo.host.ui.options.BaseSettingsActivity;

/**
 * Hosts WeatherPropertiesFragment; the intent's extras are the fragment's arguments. Going back
 * closes the fragment, which keeps the choices and finishes with them as the result.
 */
public class WeatherPropertiesActivity extends BaseSettingsActivity {
	private WeatherPropertiesFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(RsLocale.translate("Weather"));

		// Only on first creation. After recreation the fragment manager restores the fragment, and
		// replacing it would lose its state.
		if (savedInstanceState == null) {
			fragment = new WeatherPropertiesFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, fragment)
					.commit();
		} else {
			// The restored fragment is found again, so onBackPressed has one to close.
			fragment = (WeatherPropertiesFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		}
	}

	@Override
	public void onBackPressed() {
		// super is not called, so back does not finish the activity here.
		fragment.close();
	}
}
