package yo.lib.model.yodata;

import java.util.Date;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.time.DateUtils;

/**
 * A time read from a JSON node of the form {"value": "2024-03-01T06:00:00Z"}, in UTC. value is
 * null when the node, its value or a parsable text is missing.
 */
public class YoDate {
	public Date value;

	public void readJson(JSONObject node) {
		// Every read replaces the date. A missing node, a missing text or a text that does not
		// parse leaves null, not the old value.
		value = DateUtils.parseIsoDateTime(JsonUtil.getString(node, "value"));
	}

	/**
	 * The date is copied, so later changes to either side do not reach the other.
	 */
	public void set(YoDate d) {
		value = DateUtils.copyDate(d.value);
	}

	public void clear() {
		value = null;
	}

	@Override
	public String toString() {
		// "?" marks an unknown date, as YoNumber and YoString mark theirs.
		return value != null ? DateUtils.toIsoString(value) : "?";
	}
}
