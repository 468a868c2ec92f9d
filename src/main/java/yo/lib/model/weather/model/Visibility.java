package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.yodata.YoNumber;

/**
 * A visibility reading: a distance in metres, or "unlimited". error is null when the source gave
 * one of them, "missing" or "invalid" otherwise, like YoNumber.
 */
public class Visibility {
	public static final String UNLIMITED = "unlimited";

	public String error = YoNumber.MISSING;
	private float myDistance = Float.NaN;
	private boolean myIsUnlimited;

	public boolean isUnlimited() {
		return myIsUnlimited;
	}

	/**
	 * NaN when unknown or unlimited.
	 */
	public float getDistance() {
		return myDistance;
	}

	public boolean isProvided() {
		return error == null;
	}

	public void set(Visibility v) {
		error = v.error;
		myDistance = v.myDistance;
		myIsUnlimited = v.myIsUnlimited;
	}

	public void clear() {
		error = YoNumber.MISSING;
		myDistance = Float.NaN;
		myIsUnlimited = false;
	}

	public void readJson(JSONObject node) {
		clear();
		if (node == null || !node.has("value")) return;
		// Checked before the number, because "unlimited" is not a float and would otherwise read
		// as invalid.
		if (UNLIMITED.equals(JsonUtil.getString(node, "value"))) {
			myIsUnlimited = true;
			error = null;
			return;
		}
		myDistance = JsonUtil.getFloat(node, "value");
		// A "value" that is not a number gives "invalid"; no "value" at all stays "missing".
		error = Float.isNaN(myDistance) ? YoNumber.INVALID : null;
	}

	@Override
	public String toString() {
		// For example, "?missing", "unlimited" or "2500.0m".
		return error != null ? "?" + error : myIsUnlimited ? UNLIMITED : myDistance + "m";
	}
}
