package yo.lib.stage.landscape;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * What the device keeps of a landscape of the landscape server, by its id (the landscape's url):
 * whether the user was told of it. LandscapeInfoCollection saves these as a JSON array.
 */
public class LocalLandscapeInfo {
	private final String myId;
	private boolean myIsNotified = false;

	private LocalLandscapeInfo(String id) {
		myId = id;
	}

	public static LocalLandscapeInfo fromJson(JSONObject json) {
		LocalLandscapeInfo info = new LocalLandscapeInfo(JsonUtil.getString(json, "id"));
		info.myIsNotified = JsonUtil.getBoolean(json, "notified", false);
		return info;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		JsonUtil.putString(json, "id", myId);
		JsonUtil.putBoolean(json, "notified", myIsNotified);
		return json;
	}

	public String getId() {
		return myId;
	}

	public boolean isNotified() {
		return myIsNotified;
	}

	public void setNotified(boolean value) {
		myIsNotified = value;
	}
}
