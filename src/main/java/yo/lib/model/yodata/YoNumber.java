package yo.lib.model.yodata;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * A number read from a JSON node of the form {"value": 12.5}; the value may also be given as a
 * string such as "12.5". error is null when the source gave the number, "missing" when it gave
 * none and "invalid" when the text does not parse, and value is NaN in both error cases.
 */
public class YoNumber {
	public static final String MISSING = "missing";
	public static final String INVALID = "invalid";

	public float value = Float.NaN;
	/**
	 * The value, or 0 while it is unknown, for callers that need a number whatever happens.
	 */
	public float safeValue = 0;
	public String error = MISSING;

	public float getValue() {
		return value;
	}

	/**
	 * NaN clears the number, so the error becomes "missing".
	 */
	public void setValue(float v) {
		assign(v, Float.isNaN(v) ? MISSING : null);
	}

	public void setNumber(YoNumber n) {
		// The error is copied too, so an unknown number stays unknown for the same reason.
		assign(n.value, n.error);
	}

	public boolean isProvided() {
		return error == null;
	}

	public void clear() {
		assign(Float.NaN, MISSING);
	}

	/**
	 * A null node, or one without "value", gives "missing".
	 */
	public void readJson(JSONObject node) {
		if (node == null || !node.has("value")) {
			clear();
			return;
		}
		float v = JsonUtil.getFloat(node, "value");
		// A value that is present but reads as NaN is invalid, not missing.
		assign(v, Float.isNaN(v) ? INVALID : null);
	}

	/**
	 * Moves the value the fraction k of the way to other, e.g. 10 and 20 with k 0.25 give 12.5.
	 * When either side is unknown the result is unknown, keeping this number's error, else the
	 * other's.
	 */
	public void interpolate(YoNumber other, float k) {
		if (Float.isNaN(value) || Float.isNaN(other.value)) {
			assign(Float.NaN, error != null ? error : other.error);
			return;
		}
		// k is not clamped, so it extrapolates. For example, 10 and 20 with k 1.5 give 25.
		assign(value + (other.value - value) * k, null);
	}

	protected void assign(float v, String e) {
		value = v;
		// Every setter here goes through assign, which keeps safeValue in step with value: NaN
		// gives 0.
		safeValue = Float.isNaN(v) ? 0 : v;
		error = e;
	}

	@Override
	public String toString() {
		return error != null ? "?" + error : Float.toString(value);
	}
}
