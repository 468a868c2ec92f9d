package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.RsError;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.json.JsonUtil;

import yo.lib.model.yodata.YoDate;
import yo.lib.model.yodata.YoNumber;

/**
 * The weather at one time: a current observation or one forecast interval. The content (have,
 * error, update time and every value) comes from reflectJson() or setContent(); source,
 * expiry, limit, provider and link are set by the owner and kept by clear(). Values are in
 * degrees Celsius, m/s, mbar and metres; humidity is a fraction from 0 to 1.
 */
public class Weather {
	/**
	 * Hours around now during which the current weather wins over the forecast.
	 */
	public static final float CURRENT_WEATHER_ADVANTAGE_RADIUS_HOURS = 3;
	/**
	 * Hours over which the current weather blends into the forecast at the end of that radius.
	 */
	public static final float DEFAULT_CLOUD_TRANSITION_TIME_HOURS = 1;

	/**
	 * Dispatched only by apply(), not by reflectJson(), setContent() or clear().
	 */
	public EventDispatcher onChange = new EventDispatcher();
	public boolean have;
	public YoNumber temperature = new YoNumber();
	public YoNumber feelsLikeTemperature = new YoNumber();
	public YoNumber dewPoint = new YoNumber();
	public YoNumber humidity = new YoNumber();
	public Pressure pressure = new Pressure();
	public Wind wind = new Wind();
	public WeatherVisibility visibility = new WeatherVisibility();
	public WeatherSky sky = new WeatherSky();
	public YoDate updateTime = new YoDate();
	public String providerId;
	public WeatherLink link;

	private RsError myError;
	private String mySource;
	private boolean myIsExpired;
	private boolean myIsLimited;

	/**
	 * Replaces the whole content with the node's; a null node leaves the weather empty, with have
	 * false. Paths, all optional: temperature, feelsLike, dewPoint, humidity, pressure (with sea
	 * and trend), visibility, wind/speed, wind/gusts, wind/direction, sky/clouds,
	 * sky/precipitation, sky/thunderstorm, sky/description and updateTime, each holding "value".
	 */
	public void reflectJson(JSONObject json) {
		// The content is cleared first, but the owner's fields (source, expiry, limit, provider
		// and link) stay.
		clear();
		if (json == null) return;
		// have is true for any non-null node, even one in which every field is missing.
		have = true;
		temperature.readJson(JsonUtil.getJSONObject(json, "temperature"));
		feelsLikeTemperature.readJson(JsonUtil.getJSONObject(json, "feelsLike"));
		dewPoint.readJson(JsonUtil.getJSONObject(json, "dewPoint"));
		humidity.readJson(JsonUtil.getJSONObject(json, "humidity"));
		pressure.readJson(JsonUtil.getJSONObject(json, "pressure"));
		visibility.readJson(JsonUtil.getJSONObject(json, "visibility"));
		wind.readJson(JsonUtil.getJSONObject(json, "wind"));
		sky.readJson(JsonUtil.getJSONObject(json, "sky"));
		updateTime.readJson(JsonUtil.getJSONObject(json, "updateTime"));
	}

	/**
	 * Copies the content of w, its error included; the owner's fields stay as they are.
	 */
	public void setContent(Weather w) {
		have = w.have;
		// The error object is shared with w, not copied.
		myError = w.myError;
		temperature.setNumber(w.temperature);
		feelsLikeTemperature.setNumber(w.feelsLikeTemperature);
		dewPoint.setNumber(w.dewPoint);
		humidity.setNumber(w.humidity);
		pressure.setNumber(w.pressure);
		visibility.set(w.visibility);
		wind.setContent(w.wind);
		sky.setContent(w.sky);
		updateTime.set(w.updateTime);
	}

	public void clear() {
		have = false;
		myError = null;
		temperature.clear();
		feelsLikeTemperature.clear();
		dewPoint.clear();
		humidity.clear();
		pressure.clear();
		visibility.clear();
		wind.clear();
		sky.clear();
		updateTime.clear();
	}

	/**
	 * Call after changing the content. Derives what depends on other values, then dispatches
	 * onChange: the wind error follows the speed, falling precipitation with neither intensity
	 * nor rate gets the intensity "unknown", and an unknown feels-like temperature takes the air
	 * temperature as its safe value.
	 */
	public void apply() {
		// Only the speed decides the wind's error; the other wind values do not change it.
		wind.error = wind.speed.error;
		Precipitation p = sky.precipitation;
		// For example, mode "rain" with no intensity becomes "rain"/"unknown". Mode "no" is left
		// as it is.
		if (p.have() && p.intensity == null) {
			p.intensity = Precipitation.UNKNOWN;
		}
		if (!feelsLikeTemperature.isProvided() && temperature.isProvided()) {
			// Only safeValue is set; the feels-like value itself is not changed.
			feelsLikeTemperature.safeValue = temperature.value;
		}
		// Dispatched on every call, even when nothing changed.
		onChange.dispatch(new Event("change"));
	}

	public void dispose() {
		clear();
		// link is kept by clear(), so it is dropped here. Source, provider, expiry and limit stay.
		link = null;
	}

	public RsError getError() {
		return myError;
	}

	/**
	 * A null id removes the error.
	 */
	public void setError(String id, String message) {
		// With a null id the message is dropped as well.
		myError = id == null ? null : new RsError(id, message);
	}

	/**
	 * "current" or "forecast", or null.
	 */
	public String getSource() {
		return mySource;
	}

	public void setSource(String source) {
		mySource = source;
	}

	public boolean isExpired() {
		return myIsExpired;
	}

	public void setExpired(boolean value) {
		myIsExpired = value;
	}

	/**
	 * Marks weather too far ahead to be shown in full.
	 */
	public void setLimited(boolean value) {
		myIsLimited = value;
	}

	@Override
	public String toString() {
		// Without weather, only the error is shown.
		if (!have) return "no weather" + (myError != null ? ", error=" + myError.getId() : "");
		String s = "temperature=" + temperature
				+ ", feelsLike=" + feelsLikeTemperature
				+ ", dewPoint=" + dewPoint
				+ ", humidity=" + humidity
				+ ", pressure=" + pressure
				+ ", wind=" + wind
				+ ", visibility=" + visibility
				+ ", " + sky
				+ ", updateTime=" + updateTime;
		if (mySource != null) s += ", source=" + mySource;
		if (providerId != null) s += ", provider=" + providerId;
		if (link != null && link.url != null) s += ", link=" + link.url;
		if (myIsExpired) s += ", expired";
		if (myIsLimited) s += ", limited";
		if (myError != null) s += ", error=" + myError.getId();
		return s;
	}
}
