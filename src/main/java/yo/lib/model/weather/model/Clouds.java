package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.Log2;

import yo.lib.model.yodata.YoNumber;
import yo.lib.model.yodata.YoString;

/**
 * Cloud cover: one of clear, fair, partlyCloudy, mostlyCloudy or overcast.
 */
public class Clouds extends YoString {
	public static final String CLEAR = "clear";
	public static final String FAIR = "fair";
	public static final String PARTLY_CLOUDY = "partlyCloudy";
	public static final String MOSTLY_CLOUDY = "mostlyCloudy";
	public static final String OVERCAST = "overcast";
	private static final String[] VALUES = new String[] {CLEAR, FAIR, PARTLY_CLOUDY, MOSTLY_CLOUDY, OVERCAST};

	/**
	 * A text outside the five values is dropped with the error "invalid", so the sky never sees
	 * an unknown cloud type.
	 */
	@Override
	public void readJson(JSONObject node) {
		super.readJson(node);
		// A null value is left as super.readJson() set it; only a text outside the five values
		// becomes "invalid".
		if (value == null || isKnown(value)) return;
		Log2.warning("Clouds, unexpected value=" + value);
		value = null;
		error = YoNumber.INVALID;
	}

	private static boolean isKnown(String v) {
		for (String s : VALUES) {
			// The comparison is case-sensitive, so "Clear" is unknown.
			if (s.equals(v)) return true;
		}
		return false;
	}
}
