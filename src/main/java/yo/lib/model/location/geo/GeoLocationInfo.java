package yo.lib.model.location.geo;

import java.io.Serializable;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.location.LocationUtil;

/**
 * Home as the device's own position: the last position found (latitude, longitude), the location
 * the server gave for it, and the weather providers chosen for home while it follows the device.
 */
public class GeoLocationInfo implements Serializable {
	private String myLocationId;
	/**
	 * Latitude and longitude are NaN until a position is known.
	 */
	private float myLatitude = Float.NaN;
	private float myLongitude = Float.NaN;
	private String myCurrentProviderId;
	private String myForecastProviderId;

	/**
	 * The location of the last position, null until one is known.
	 */
	public String getLocationId() {
		return myLocationId;
	}

	public float getLatitude() {
		return myLatitude;
	}

	public float getLongitude() {
		return myLongitude;
	}

	/**
	 * The position and the location the server found for it.
	 */
	void setLocation(float latitude, float longitude, String locationId) {
		myLatitude = latitude;
		myLongitude = longitude;
		// The id is stored normalized, the same way readJson stores it, so ids from both paths
		// compare alike.
		myLocationId = LocationUtil.normalizeId(locationId);
	}

	public String getCurrentProviderId() {
		return myCurrentProviderId;
	}

	public void setCurrentProviderId(String id) {
		myCurrentProviderId = id;
	}

	public String getForecastProviderId() {
		return myForecastProviderId;
	}

	public void setForecastProviderId(String id) {
		myForecastProviderId = id;
	}

	/**
	 * Only "current" and "forecast" are known; any other type gives null.
	 */
	public String getProviderId(String requestType) {
		// Calling equals on the literal lets a null type give null instead of throwing.
		if ("current".equals(requestType)) return myCurrentProviderId;
		if ("forecast".equals(requestType)) return myForecastProviderId;
		return null;
	}

	/**
	 * Ends a change. The values are read straight from this object, so nothing waits for apply();
	 * the LocationManager tells its listeners (invalidate() and apply()).
	 */
	public void apply() {
	}

	/**
	 * Reads geo {currentProviderId, forecastProviderId, locationId, latitude, longitude}; settings
	 * of older versions keep the last position in a lastGeo object of its own, which then wins.
	 * Either may be null.
	 */
	public void readJson(JSONObject geo, JSONObject lastGeo) {
		myCurrentProviderId = JsonUtil.getString(geo, "currentProviderId");
		myForecastProviderId = JsonUtil.getString(geo, "forecastProviderId");
		// Only the position may come from lastGeo. The provider ids always come from geo.
		JSONObject position = lastGeo != null ? lastGeo : geo;
		myLocationId = LocationUtil.normalizeId(JsonUtil.getString(position, "locationId"));
		myLatitude = JsonUtil.getFloat(position, "latitude");
		myLongitude = JsonUtil.getFloat(position, "longitude");
	}

	public void writeJson(JSONObject json) {
		JsonUtil.putString(json, "currentProviderId", myCurrentProviderId);
		JsonUtil.putString(json, "forecastProviderId", myForecastProviderId);
		JsonUtil.putString(json, "locationId", myLocationId);
		// writeJson always writes the position into geo and never into lastGeo, so once the
		// settings are saved they no longer depend on lastGeo.
		JsonUtil.putDouble(json, "latitude", myLatitude);
		JsonUtil.putDouble(json, "longitude", myLongitude);
	}
}
