package yo.lib.stage.landscape;

import org.json.JSONObject;

import java.util.Date;

import rs.lib.json.JsonUtil;

/**
 * What the device keeps of a landscape of the landscape server, by its id (the landscape's url):
 * whether the user was told of it, whether it is new to the user, and when a locked one was last
 * unlocked (ms, "unlockTimestamp"). LandscapeInfoCollection saves these as a JSON array.
 */
public class LocalLandscapeInfo {
	private final String myId;
	private boolean myIsNotified = false;
	private boolean myIsNew = false;
	private Date myUnlockTimestamp;

	private LocalLandscapeInfo(String id) {
		myId = id;
	}

	public static LocalLandscapeInfo fromJson(JSONObject json) {
		LocalLandscapeInfo info = new LocalLandscapeInfo(JsonUtil.getString(json, "id"));
		info.myIsNotified = JsonUtil.getBoolean(json, "notified", false);
		info.myIsNew = JsonUtil.getBoolean(json, "new", false);
		// -1 stands for no unlock, so a stored time of exactly -1 ms reads back as never unlocked.
		long unlocked = JsonUtil.getLong(json, "unlockTimestamp", -1);
		info.myUnlockTimestamp = unlocked == -1 ? null : new Date(unlocked);
		return info;
	}

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		JsonUtil.putString(json, "id", myId);
		JsonUtil.putBoolean(json, "notified", myIsNotified);
		// "new" is written only when true; an absent key reads back as false.
		if (myIsNew) JsonUtil.putBoolean(json, "new", true);
		// This is omitted when never unlocked, and fromJson then restores null.
		if (myUnlockTimestamp != null) JsonUtil.putLong(json, "unlockTimestamp", myUnlockTimestamp.getTime());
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

	public boolean isNew() {
		return myIsNew;
	}

	/**
	 * Null when the landscape was never unlocked.
	 */
	public Date getUnlockTimestamp() {
		return myUnlockTimestamp;
	}
}
