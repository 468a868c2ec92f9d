/*
 * Works out the weather shown for a moment model's time and writes it into the model's Weather
 * object. The source is the location's current observation, a forecast point, a blend of the two,
 * or an empty weather. Location, moment and debug-weather events only call invalidate(), which
 * marks this controller stale and sets the weather flag on the host's delta. The host's validation
 * then calls apply(), which recomputes once per invalidation: it picks the source, lays debug
 * overrides on top and applies the weather.
 */
package yo.lib.model.location.moment;

import java.util.Date;

import rs.lib.Log2;
import rs.lib.RsError;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.DateUtils;
import rs.lib.util.ObjectUtils;

import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.weather.model.Clouds;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.weather.model.Wind;

public class MomentWeatherController {
	private Weather myWeather;
	private MomentModel myHost;
	private boolean myIsValid = false;
	private Weather myDebugWeather;
	private EventListener onLocationChange = new EventListener() {

		@Override
		public void onEvent(Event e) {
			invalidate();
		}
	};
	private EventListener onMomentChange = new EventListener() {

		@Override
		public void onEvent(Event e) {
			// A moment change also reaches listeners as a moment flag, besides forcing the weather
			// to be recomputed.
			myHost.requestDelta().moment = true;
			invalidate();
		}};
	private EventListener onLocationWeatherTaskLaunch = new EventListener() {

		@Override
		public void onEvent(Event e) {
			// nothing to do on a new weather task
		}};
	private EventListener onDebugWeatherChange = new EventListener() {

		@Override
		public void onEvent(Event e) {
			invalidate();
		}};
	private boolean myIsEnabled = false;
	/**
	 * -1 means no limit; otherwise a moment that many days or more past the local today marks the
	 * weather as limited.
	 */
	private int myLimitedDaysCount = -1;

	public MomentWeatherController(MomentModel host, Weather weather) {
		myHost = host;
		myWeather = weather;
	}

	public void dispose() {
		setEnabled(false);
		myWeather = null;
		if (myDebugWeather != null) {
			myDebugWeather.onChange.remove(onDebugWeatherChange);
			myDebugWeather = null;
		}
	}

	public void setEnabled(boolean isEnabled) {
		if (myIsEnabled == isEnabled) return;
		myIsEnabled = isEnabled;
		// The location's weather must exist even when disabling, since this check runs before
		// either branch.
		if (myHost.location.weather == null) {
			throw new RuntimeException("myHost.location.weather is null");
		}
		if (!isEnabled) {
			myHost.location.onChange.remove(onLocationChange);
			myHost.location.weather.onNewTask.remove(onLocationWeatherTaskLaunch);
			myHost.moment.changeSignal.remove(onMomentChange);
			return;
		}
		myHost.location.onChange.add(onLocationChange);
		myHost.location.weather.onNewTask.add(onLocationWeatherTaskLaunch);
		myHost.moment.changeSignal.add(onMomentChange);
		// Enabling forces a recomputation because no events were tracked while disabled.
		invalidate();
	}

	public void invalidate() {
		myIsValid = false;
		MomentModelDelta d = myHost.requestDelta();
		if (d == null) {
			Log2.severe("MomentWeatherController, delta is null");
		}
		d.weather = true;
	}

	public void apply() {
		// Skips all work until a listener or setter has called invalidate().
		if (myIsValid) return;
		update();
		myIsValid = true;
	}

	private void update() {
		updateWeather();
		// Debug values are laid over the computed weather before apply(), so they win over current
		// and forecast data.
		debugOverrideWeather();
		myWeather.apply();
	}

	private void updateWeather() {
		LocationWeather w = myHost.location.weather;
		Date timeGMT = myHost.moment.getGmtView();
		Date nowGMT = DateUtils.getNow();
		Date calendarDate = myHost.moment.getCachedDate();
		Date localDate = myHost.moment.getLocalNow();
		// With a limit of 3, the weather is flagged as limited when daysBetween reports 3 or more
		// days between local now and the moment's date.
		myWeather.setLimited(myLimitedDaysCount == -1 ? false : DateUtils.daysBetween(localDate, calendarDate) >= myLimitedDaysCount);

		if (myHost.moment.isLive()) {
			reflectCurrent();
			return;

		}
		// Hours from the real now to the moment's time; a positive value means the future.
		float etaHours = (timeGMT.getTime() - nowGMT.getTime()) / 1000f / 60 / 60;
		// Past moments within the advantage radius show current weather; older ones have nothing
		// to show, so the weather is cleared.
		if (etaHours <= 0) {
			if (Math.abs(etaHours) >= Weather.CURRENT_WEATHER_ADVANTAGE_RADIUS_HOURS) {
				myWeather.clear();
				return;
			}
			reflectCurrent();
			return;

		}
		ForecastWeather forecast = w.forecast;
		WeatherPoint p01 = forecast.findForecastPointForGmt(timeGMT);
		float hours = Weather.CURRENT_WEATHER_ADVANTAGE_RADIUS_HOURS;
		float transition = Weather.DEFAULT_CLOUD_TRANSITION_TIME_HOURS;
		// In the near future, current weather holds until the radius minus the transition, then
		// blends toward the forecast point. With a 3 h radius and a 1 h transition, a moment 2.5 h
		// ahead gives currentTime = now + 2 h, forecastTime = now + 3 h and a factor of 0.5, and
		// passes a 60-minute range.
		if (Math.abs(etaHours) < hours) {
			if (p01 == null) {
				reflectCurrent();
				return;
			}
			if (etaHours < hours - transition) {
				reflectCurrent();
				return;

			}
			long tickTime = timeGMT.getTime();
			long currentTime = nowGMT.getTime() + (long)((hours - transition) * 3600000f);
			long forecastTime = nowGMT.getTime() + (long)(hours * 3600000f);
			long forecastRange = forecastTime - currentTime;
			float factor = (float)(tickTime - currentTime) / forecastRange;

			interpolateBetweenCurrentAndForecast(factor, p01, (long)(forecastRange / 60000.0));
			return;

		}
		WeatherPoint firstPoint = null;
		if (forecast.forecastPoints.size() != 0) {
			firstPoint = forecast.forecastPoints.get(0);
		}
		// Current weather stands in only when no point covers the time and the time comes before
		// the first forecast point. Any other time without a point is cleared below.
		boolean beforeForecastBegin = p01 != null ? false : firstPoint != null ? timeGMT.getTime() < firstPoint.getStart().getTime() : false;
		if (beforeForecastBegin) {
			reflectCurrent();
			return;

		}
		if (!forecast.have()) {
			myWeather.clear();
			return;

		}
		if (p01 == null) {
			myWeather.clear();
			return;

		}
		reflectForecast(timeGMT, p01);
	}

	private void interpolateBetweenCurrentAndForecast(float rel, WeatherPoint p01, long forecastRange) {
		// The current weather is copied into myWeather first, then blended toward the forecast
		// point by rel.
		reflectCurrent();
		Weather w01 = p01.getWeather();
		interpolateWeather(rel, myWeather, w01, forecastRange);
	}

	private void reflectCurrent() {
		CurrentWeather current = myHost.location.weather.current;
		myWeather.setContent(current.getWeather());
		myWeather.setExpired(current.isExpired());
		myWeather.setSource("current");
		myWeather.providerId = current.getLastResponseProviderId();
		myWeather.link = current.getWeatherLink();
	}

	private void reflectForecast(Date dateGMT, WeatherPoint p) {
		ForecastWeather forecast = myHost.location.weather.forecast;
		RsError error = forecast.error;
		// A forecast error is recorded on the weather, but the point's content is still shown.
		if (error != null) {
			myWeather.setError(error.getId(), error.getMessage());
		}

		myWeather.setContent(p.getWeather());
		myWeather.apply();
		myWeather.setExpired(false);
		myWeather.updateTime.value = forecast.getUpdateTime();
		myWeather.setSource("forecast");
		myWeather.providerId = forecast.getDataProviderId();
		myWeather.link = forecast.getWeatherLink();
		// Without a following point, the forecast point's values are used as they are.
		if (p.getNext() == null) return;
		// relative is the moment's position inside the point's span. A point from 12:00 to 15:00
		// and a moment at 13:30 give 0.5 and a range of 180 minutes.
		long range = p.getEnd().getTime() - p.getStart().getTime();
		float quartCall = dateGMT.getTime() - p.getStart().getTime();
		float relative = quartCall / range;
		long forecastRange = (long)(range / 60000.0);
		Weather w01 = p.getNext().getWeather();
		interpolateWeather(relative, myWeather, w01, forecastRange);

	}

	private void interpolateWeather(float relative, Weather w0, Weather w1, long forecastRange) {
		// Numeric fields are blended by relative across the whole range.
		w0.temperature.interpolate(w1.temperature, relative);
		Wind wind = w0.wind;
		Wind wind2 = w1.wind;
		wind.speed.interpolate(wind2.speed, relative);
		wind.gustsSpeed.interpolate(wind2.gustsSpeed, relative);
		wind.direction.interpolate(wind2.direction, relative);
		w0.pressure.interpolate(w1.pressure, relative);
		w0.humidity.interpolate(w1.humidity, relative);

		// clouds and visibility change during the last 40 minutes of the range
		float totalDuration = forecastRange;
		// forecastRange is in minutes, so positionMs holds minutes as well. With a 180-minute
		// range and relative 0.9, position 162 gives (162 - 140) / 40 = 0.55. At relative 0.5 the
		// result is negative, so clouds and visibility keep w0's values. Ranges shorter than 40
		// minutes start partway into the transition.
		long positionMs = (long)(relative * totalDuration);
		float transitionRelative = (positionMs - (totalDuration - 40f)) / 40f;
		if (transitionRelative > 1) transitionRelative = 1;
		if (transitionRelative >= 0) {
			w0.visibility.interpolate(w1.visibility, transitionRelative);
			Clouds clouds = w0.sky.clouds;
			Clouds clouds2 = w1.sky.clouds;
			// The cloud transition phase and next clouds are set only when the two cloud values
			// differ.
			if (!ObjectUtils.equal(clouds.getValue(), clouds2.getValue())) {
				w0.sky.setCloudsTransitionPhase(transitionRelative);
				w0.sky.cloudsNext.setString(clouds2);
			}

		}

	}

	private void debugOverrideWeather() {
		if (myDebugWeather == null) return;
		Weather current = myWeather;
		Weather debug = myDebugWeather;
		if (debug.have) {
			current.have = true;
		}
		if (debug.temperature.isProvided()) {
			current.temperature.setNumber(debug.temperature);
		}
		if (debug.sky.clouds.getValue() != null) {
			current.sky.clouds.setString(debug.sky.clouds);
		}
		// Debug precipitation also clears the computed visibility.
		if (debug.sky.precipitation.isProvided()) {
			current.sky.precipitation.setContent(debug.sky.precipitation);
			current.visibility.clear();
		}
		if (debug.sky.thunderstorm.isProvided()) {
			current.sky.thunderstorm.setContent(debug.sky.thunderstorm);
			current.sky.description.setValue("Thunderstorm");
			// A thunderstorm that is present forces overcast clouds, on top of any debug cloud
			// value set above.
			if (debug.sky.thunderstorm.have()) {
				current.sky.clouds.setValue("overcast");
			}

		}
		if (debug.wind.speed.isProvided()) {
			current.wind.speed.setNumber(debug.wind.speed);
			current.wind.speed.calm = debug.wind.speed.calm;
			current.wind.gustsSpeed.setNumber(debug.wind.gustsSpeed);
		}
		if (debug.wind.direction.isProvided()) {
			current.wind.direction.setNumber(debug.wind.direction);
			current.wind.direction.variable = debug.wind.direction.variable;
		}
		if (debug.visibility.isProvided()) {
			current.visibility.set(debug.visibility);
		}
		if (debug.humidity.isProvided()) {
			current.humidity.setNumber(debug.humidity);
		}

	}

	public void setDebugWeather(Weather value) {
		myDebugWeather = value;
		if (myDebugWeather != null) {
			// Subscribing makes later edits to the debug weather trigger a recomputation.
			myDebugWeather.onChange.add(onDebugWeatherChange);
		}
		invalidate();
	}

	public void setLimitedDaysCount(int count) {
		if (myLimitedDaysCount == count) return;
		myLimitedDaysCount = count;
		// The limited flag depends on this count, so the weather must be recomputed.
		invalidate();
	}

	public Weather getDebugWeather() {
		// Created on first use and subscribed, so edits a caller makes to the returned object show
		// up after the next validation.
		if (myDebugWeather == null) {
			myDebugWeather = new Weather();
			myDebugWeather.onChange.add(onDebugWeatherChange);
		}
		return myDebugWeather;
	}

}
