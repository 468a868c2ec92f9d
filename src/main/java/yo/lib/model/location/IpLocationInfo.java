package yo.lib.model.location;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * The location the server found for the device's network address; kept in the location settings as
 * {locationId}.
 */
public class IpLocationInfo {
	private String myLocationId;

	public String getLocationId() {
		return myLocationId;
	}

	public void setLocationId(String value) {
		myLocationId = value;
	}

	public void readJson(JSONObject json) {
		// The id is normalised like every location id, so a "gn:" prefix is dropped; null stays
		// null.
		myLocationId = LocationUtil.normalizeId(JsonUtil.getString(json, "locationId"));
	}

	public void writeJson(JSONObject json) {
		JsonUtil.putString(json, "locationId", myLocationId);
	}
}
