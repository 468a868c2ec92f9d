package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * Whether a thunderstorm is going on. Provided means the source said yes or no; with no word
 * from it, have() is false as well.
 */
public class Thunderstorm {
	private boolean myIsProvided;
	private boolean myHave;

	public boolean isProvided() {
		return myIsProvided;
	}

	public boolean have() {
		return myHave;
	}

	public void setContent(Thunderstorm t) {
		myIsProvided = t.myIsProvided;
		myHave = t.myHave;
	}

	public void clear() {
		myIsProvided = false;
		myHave = false;
	}

	public void readJson(JSONObject node) {
		// has("value") tells "no thunderstorm" apart from no answer. "value": false is provided,
		// with have() false.
		myIsProvided = node != null && node.has("value");
		myHave = JsonUtil.getBoolean(node, "value", false);
	}
}
