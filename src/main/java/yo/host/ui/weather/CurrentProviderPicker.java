package yo.host.ui.weather;

import android.app.Activity;

import java.util.ArrayList;

import org.json.JSONObject;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.JsonUtil;
import rs.lib.locale.RsLocale;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Clouds;
import yo.lib.model.weather.model.Weather;

/**
 * Picks the current weather provider. While the list shows, each provider's current weather for
 * the location is loaded and written under its name, so the user can compare them.
 */
public class CurrentProviderPicker extends ProviderPicker {
	/**
	 * False by default, so a clear sky gets the sun.
	 */
	private boolean night;
	private ArrayList<WeatherLoadTask> loadTasks = new ArrayList<WeatherLoadTask>();

	public CurrentProviderPicker(Activity activity, boolean isGeoLocation, LocationInfo info, String defaultProviderId) {
		super(activity, isGeoLocation, info, defaultProviderId, "current");
	}

	/**
	 * Whether it is night at the location; a clear sky is then shown with the moon.
	 */
	public void setNight(boolean value) {
		night = value;
	}

	@Override
	protected String getTitle() {
		return RsLocale.translate("Current weather");
	}

	@Override
	protected String[] getProviderIds() {
		return Log2.developerMode ? WeatherManager.DEBUG_CURRENT_PROVIDERS : WeatherManager.CURRENT_PROVIDERS;
	}

	@Override
	protected void onDialogShown() {
		// Loads from an earlier showing are cancelled first. Otherwise each row could have two
		// loads writing its label.
		cancelTasks();
		for (int i = 0; i < providerIds.length; i++) {
			// The "" id is the Default row, which has no provider of its own to load.
			if ("".equals(providerIds[i])) continue;
			loadWeather(i);
		}
	}

	private void loadWeather(final int index) {
		WeatherRequest request = new WeatherRequest(locationInfo.getId(), "current");
		request.providerId = providerIds[index];
		final WeatherLoadTask task = new WeatherLoadTask(request);
		task.onFinishSignal.add(new EventListener() {
			@Override
			public void onEvent(Event e) {
				// A task leaves the list as soon as it finishes, whatever its outcome, so
				// cancelTasks only reaches tasks still running.
				loadTasks.remove(task);
				// A cancelled or failed load leaves the row showing only the provider name.
				if (task.isCancelled() || task.getError() != null) return;
				JSONObject node = JsonUtil.getJSONObject(task.getJson(), "weather");
				if (node == null) return;
				Weather weather = new Weather();
				weather.reflectJson(node);
				weather.apply();
				// The index is the row's place in providerIds, and labels has the same order. The
				// label is the name, then the weather on a second line.
				updateLabel(index, formatProviderName(providerIds[index]) + "\n" + formatWeather(weather));
			}
		});
		loadTasks.add(task);
		task.start();
	}

	/**
	 * Temperature and sky, e.g. "12°, Partly cloudy"; a clear or fair sky gets the sun by day and
	 * the moon by night in front.
	 */
	private String formatWeather(Weather weather) {
		String text = WeatherUtil.formatTemperature(weather, false) + ", " + WeatherUtil.formatDescription(weather);
		String clouds = weather.sky.clouds.getValue();
		if (Clouds.CLEAR.equals(clouds) || Clouds.FAIR.equals(clouds)) {
			text = (night ? "\u263E " : "\u2600 ") + text;
		}
		return text;
	}

	/**
	 * Stops the weather loads still running and closes the dialog if it shows.
	 */
	public void cancelLoading() {
		cancelTasks();
		dismissDialog();
	}

	private void cancelTasks() {
		// Loops over a copy, because a finishing task's listener removes it from loadTasks.
		for (WeatherLoadTask task : new ArrayList<WeatherLoadTask>(loadTasks)) {
			task.cancel();
		}
		loadTasks.clear();
	}
}
