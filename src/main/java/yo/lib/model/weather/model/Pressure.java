package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.yodata.YoNumber;

/**
 * Air pressure in mbar at the station (value), reduced to sea level (valueSea), and its trend,
 * the change in mbar over the last 3 hours. A missing sea-level value takes the station value.
 */
public class Pressure extends YoNumber {
	public float valueSea = Float.NaN;
	public float trend = Float.NaN;

	@Override
	public void setNumber(YoNumber n) {
		super.setNumber(n);
		// A plain YoNumber leaves valueSea and trend as they were.
		if (n instanceof Pressure) {
			valueSea = ((Pressure)n).valueSea;
			trend = ((Pressure)n).trend;
		}
	}

	@Override
	public void clear() {
		super.clear();
		valueSea = Float.NaN;
		trend = Float.NaN;
	}

	@Override
	public void readJson(JSONObject node) {
		super.readJson(node);
		valueSea = JsonUtil.getFloat(JsonUtil.getJSONObject(node, "sea"), "value");
		// The station value is taken after it has been read. With both absent, valueSea stays NaN.
		if (Float.isNaN(valueSea)) valueSea = value;
		trend = JsonUtil.getFloat(JsonUtil.getJSONObject(node, "trend"), "value");
	}

	/**
	 * The sea-level value and the trend move like the value; either side unknown gives NaN.
	 */
	@Override
	public void interpolate(YoNumber other, float k) {
		super.interpolate(other, k);
		if (other instanceof Pressure) {
			Pressure p = (Pressure)other;
			// k runs from 0 (this) to 1 (other). For example, 1010 to 1020 at k = 0.25 gives
			// 1012.5. NaN on either side stays NaN.
			valueSea = valueSea + (p.valueSea - valueSea) * k;
			trend = trend + (p.trend - trend) * k;
		}
	}
}
