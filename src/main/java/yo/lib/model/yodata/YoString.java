package yo.lib.model.yodata;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * A text read from a JSON node of the form {"value": "overcast"}. error is null when the source
 * gave the text and "missing" when it gave none, in which case value is null.
 */
public class YoString {
	public String value;
	public String error = YoNumber.MISSING;

	public String getValue() {
		return value;
	}

	/**
	 * null clears the text, so the error becomes "missing".
	 */
	public void setValue(String v) {
		value = v;
		// An empty string still counts as provided. Only null is missing.
		error = v == null ? YoNumber.MISSING : null;
	}

	public void setString(YoString s) {
		value = s.value;
		error = s.error;
	}

	public void clear() {
		value = null;
		error = YoNumber.MISSING;
	}

	public void readJson(JSONObject node) {
		// A missing node or value gives null, and so the missing error.
		setValue(JsonUtil.getString(node, "value"));
	}

	@Override
	public String toString() {
		return error != null ? "?" + error : value;
	}
}
