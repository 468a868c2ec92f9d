package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.yodata.YoNumber;

/**
 * Where the wind blows from, in degrees clockwise from north (90 is east). The value "variable"
 * reads as provided with variable set and the angle NaN.
 */
public class WindDirection extends YoNumber {
	public static final String VARIABLE = "variable";

	public boolean variable;

	@Override
	public void setNumber(YoNumber n) {
		super.setNumber(n);
		// A plain YoNumber carries no flag, so copying one gives a direction that is not variable.
		variable = n instanceof WindDirection && ((WindDirection)n).variable;
	}

	@Override
	public void clear() {
		super.clear();
		variable = false;
	}

	@Override
	public void readJson(JSONObject node) {
		if (VARIABLE.equals(JsonUtil.getString(node, "value"))) {
			// Variable has no angle: NaN with no error, so isProvided is true while the value is
			// unknown.
			assign(Float.NaN, null);
			variable = true;
			return;
		}
		super.readJson(node);
		variable = false;
	}

	/**
	 * Turns the short way round, so 350 to 10 passes north: k 0.5 gives 0, not 180. The variable
	 * flag is taken from the nearer side.
	 */
	@Override
	public void interpolate(YoNumber other, float k) {
		if (!Float.isNaN(value) && !Float.isNaN(other.value)) {
			// This is the shortest signed turn, in [-180, 180). For 350 to 10: (-340 % 360 + 540)
			// % 360 - 180 = 20.
			float delta = ((other.value - value) % 360 + 540) % 360 - 180;
			float v = (value + delta * k) % 360;
			// Java's % keeps the sign. For 10 to 350 with k 1 this gives -10, which becomes 350.
			if (v < 0) v += 360;
			assign(v, null);
		}
		else {
			// Either side is unknown, so the base gives NaN and keeps an error.
			super.interpolate(other, k);
		}
		if (k >= 0.5f) {
			variable = other instanceof WindDirection && ((WindDirection)other).variable;
		}
	}
}
