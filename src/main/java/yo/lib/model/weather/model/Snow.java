package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * Snow lying on the ground.
 */
public class Snow {
	/**
	 * Depth in metres; NaN when unknown, 0 for bare ground.
	 */
	public float level = Float.NaN;

	public void readJson(JSONObject node) {
		// A missing "level" gives NaN, never 0, so bare ground and unknown stay apart.
		level = JsonUtil.getFloat(JsonUtil.getJSONObject(node, "level"), "value");
	}

	public void set(Snow s) {
		level = s.level;
	}

	public void clear() {
		level = Float.NaN;
	}
}
