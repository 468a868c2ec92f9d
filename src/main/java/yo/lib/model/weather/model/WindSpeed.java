package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.yodata.YoNumber;

/**
 * Wind speed in m/s. The value "calm" reads as 0 with calm set.
 */
public class WindSpeed extends YoNumber {
	public static final String CALM = "calm";

	public boolean calm;

	@Override
	public void setNumber(YoNumber n) {
		super.setNumber(n);
		// A plain YoNumber carries no flag, so copying one clears calm.
		calm = n instanceof WindSpeed && ((WindSpeed)n).calm;
	}

	@Override
	public void clear() {
		super.clear();
		calm = false;
	}

	@Override
	public void readJson(JSONObject node) {
		if (CALM.equals(JsonUtil.getString(node, "value"))) {
			// Calm counts as a provided 0 m/s, so it interpolates like any other speed.
			assign(0, null);
			calm = true;
			return;
		}
		super.readJson(node);
		calm = false;
	}

	/**
	 * The calm flag is taken from the nearer side, this one below k 0.5 and the other from there.
	 */
	@Override
	public void interpolate(YoNumber other, float k) {
		super.interpolate(other, k);
		if (k >= 0.5f) {
			calm = other instanceof WindSpeed && ((WindSpeed)other).calm;
		}
	}
}
