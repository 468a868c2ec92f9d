package yo.host.ui.weather;

import android.app.Activity;

import rs.lib.Log2;
import rs.lib.locale.RsLocale;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.weather.WeatherManager;

/**
 * Picks the forecast provider; a location in the USA is offered the National Weather Service
 * as well.
 */
public class ForecastProviderPicker extends ProviderPicker {

	public ForecastProviderPicker(Activity activity, boolean isGeoLocation, LocationInfo info, String defaultProviderId) {
		super(activity, isGeoLocation, info, defaultProviderId, "forecast");
	}

	@Override
	protected String getTitle() {
		return RsLocale.translate("Weather forecast");
	}

	@Override
	protected String[] getProviderIds() {
		String[] ids = Log2.developerMode ? WeatherManager.DEBUG_FORECAST_PROVIDERS : WeatherManager.FORECAST_PROVIDERS;
		// With no location, or outside the USA, the shared list is returned as it is.
		if (locationInfo == null || !locationInfo.isUsa()) return ids;
		// A new array with the USA provider first. For example, 3 ids become 4, with the USA one
		// at index 0.
		String[] usa = new String[ids.length + 1];
		usa[0] = WeatherManager.geti().getUsaForecastProviderId();
		System.arraycopy(ids, 0, usa, 1, ids.length);
		return usa;
	}

	/**
	 * Closes the dialog if it shows.
	 */
	public void release() {
		dismissDialog();
	}
}
