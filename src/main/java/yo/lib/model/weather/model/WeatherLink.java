package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * The provider's page for this weather.
 */
public class WeatherLink {
	public String url;

	/**
	 * A null node clears the link.
	 */
	public void readJson(JSONObject node) {
		// url is replaced on every call; the old link is never kept.
		url = JsonUtil.getString(node, "url");
	}
}
