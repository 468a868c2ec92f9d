package yo.lib.model.location;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * The weather station that reports the current weather of a location: {id, name, pws}.
 */
public class StationInfo {
	private String myId;
	private String myName;
	private boolean myIsPws;

	/**
	 * null for a missing node or one without an id.
	 */
	public static StationInfo fromJson(JSONObject json) {
		String id = JsonUtil.getString(json, "id");
		// An id is required because getCleanId() dereferences it.
		if (id == null) return null;
		StationInfo info = new StationInfo();
		info.myId = id;
		info.myName = JsonUtil.getString(json, "name");
		info.myIsPws = JsonUtil.getBoolean(json, "pws", false);
		return info;
	}

	public void writeJson(JSONObject json) {
		JsonUtil.putString(json, "id", myId);
		JsonUtil.putString(json, "name", myName);
		// Only a true value is written. fromJson reads a missing pws as false, so the value
		// survives a round trip.
		if (myIsPws) JsonUtil.putBoolean(json, "pws", true);
	}

	public String getId() {
		return myId;
	}

	public String getName() {
		return myName;
	}

	public boolean isPws() {
		return myIsPws;
	}

	/**
	 * The id without the "pws:" prefix that private weather stations carry.
	 */
	public String getCleanId() {
		// For example, "pws:abc" gives "abc", and "abc" stays "abc".
		if (myId.startsWith(PWS_PREFIX)) return myId.substring(PWS_PREFIX.length());
		return myId;
	}

	private static final String PWS_PREFIX = "pws:";
}
