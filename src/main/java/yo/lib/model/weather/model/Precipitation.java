package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.Log2;
import rs.lib.json.JsonUtil;

/**
 * What falls from the sky. mode is "rain", "snow" or "hail" while something falls, "no" when the
 * source says nothing does, and null when it says nothing at all. intensity is "light",
 * "regular", "heavy" or "unknown", or null when not given.
 */
public class Precipitation {
	public static final String NO = "no";
	public static final String RAIN = "rain";
	public static final String SNOW = "snow";
	public static final String HAIL = "hail";
	public static final String UNKNOWN = "unknown";
	/**
	 * "no" is a mode in its own right, a real answer, unlike null.
	 */
	private static final String[] MODES = new String[] {NO, RAIN, SNOW, HAIL};
	/**
	 * "unknown" is only an intensity, set by Weather.apply(); it is never a mode.
	 */
	private static final String[] INTENSITIES = new String[] {UNKNOWN, "light", "regular", "heavy"};

	public String mode;
	public String intensity;
	/**
	 * Rate in mm per hour, NaN when not given.
	 */
	public float rate = Float.NaN;
	/**
	 * Chance from 0 to 1, NaN when not given.
	 */
	public float probability = Float.NaN;
	public Snow snow = new Snow();

	/**
	 * True when the source gave a mode or an intensity, including the mode "no".
	 */
	public boolean isProvided() {
		return mode != null || intensity != null;
	}

	/**
	 * True when something falls: a mode other than "no", or an intensity without a mode.
	 */
	public boolean have() {
		// For example, mode null with intensity "light" counts as falling. Mode "no" never does,
		// whatever the intensity.
		return isProvided() && !NO.equals(mode);
	}

	public boolean isRain() {
		return RAIN.equals(mode);
	}

	public boolean isSnow() {
		return SNOW.equals(mode);
	}

	public boolean isHail() {
		return HAIL.equals(mode);
	}

	public void setContent(Precipitation p) {
		mode = p.mode;
		intensity = p.intensity;
		rate = p.rate;
		probability = p.probability;
		// snow is copied into this object's own Snow, not shared, so p's Snow can change later
		// without affecting this one.
		snow.set(p.snow);
	}

	public void clear() {
		mode = null;
		intensity = null;
		rate = Float.NaN;
		probability = Float.NaN;
		snow.clear();
	}

	/**
	 * An unexpected mode or intensity is logged and read as not given. The intensity is not
	 * derived from the rate here: the forecast reader does that when the intensity is missing.
	 */
	public void readJson(JSONObject node) {
		// Cleared first, so a field missing from the node does not keep its old value.
		clear();
		if (node == null) return;
		mode = pick(JsonUtil.getString(node, "mode"), MODES, "mode");
		intensity = pick(JsonUtil.getString(node, "intensity"), INTENSITIES, "intensity");
		// rate and probability sit in the "value" of their sub-objects. A missing sub-object
		// leaves NaN.
		rate = JsonUtil.getFloat(JsonUtil.getJSONObject(node, "amount"), "value");
		probability = JsonUtil.getFloat(JsonUtil.getJSONObject(node, "probability"), "value");
		snow.readJson(JsonUtil.getJSONObject(node, "snow"));
	}

	private static String pick(String v, String[] allowed, String name) {
		if (v == null) return null;
		for (String s : allowed) {
			if (s.equals(v)) return s;
		}
		Log2.warning("Precipitation, unexpected " + name + "=" + v);
		return null;
	}

	@Override
	public String toString() {
		String s = mode + "/" + intensity;
		if (!Float.isNaN(rate)) s += ", rate=" + rate;
		if (!Float.isNaN(probability)) s += ", probability=" + probability;
		if (!Float.isNaN(snow.level)) s += ", snow=" + snow.level;
		return s;
	}
}
