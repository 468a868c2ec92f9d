/*
 * Wind holds a reading's speed, gusts and direction, which are copied, cleared and printed
 * together. readJson fills each from its own child node and then takes the wind's error from the
 * speed, so a wind with gusts or a direction but no speed still reads as unknown.
 */
package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.yodata.YoNumber;

/**
 * Wind speed and gusts in m/s, and direction. error follows the speed: without a speed the wind
 * counts as unknown.
 */
public class Wind {
	public WindSpeed speed = new WindSpeed();
	public YoNumber gustsSpeed = new YoNumber();
	public WindDirection direction = new WindDirection();
	public String error = YoNumber.MISSING;

	public void setContent(Wind w) {
		speed.setNumber(w.speed);
		gustsSpeed.setNumber(w.gustsSpeed);
		direction.setNumber(w.direction);
		error = w.error;
	}

	public void clear() {
		speed.clear();
		gustsSpeed.clear();
		direction.clear();
		error = YoNumber.MISSING;
	}

	public void readJson(JSONObject node) {
		speed.readJson(JsonUtil.getJSONObject(node, "speed"));
		gustsSpeed.readJson(JsonUtil.getJSONObject(node, "gusts"));
		direction.readJson(JsonUtil.getJSONObject(node, "direction"));
		error = speed.error;
	}

	@Override
	public String toString() {
		// For example, a calm with gusts of 3 from a variable direction prints "calm-3.0 from
		// variable".
		String s = speed.calm ? "calm" : speed.toString();
		if (gustsSpeed.isProvided()) s += "-" + gustsSpeed;
		s += " from " + (direction.variable ? "variable" : direction.toString());
		return s;
	}
}
