/*
 * Holds a date and a temperature as plain public fields.
 */
package rs.lib.time;

import java.util.Date;

/**
 * A temperature at a moment.
 */
public class TimePoint {
	public Date date;
	public float temperature;

	public TimePoint(Date date, float temperature) {
		this.date = date;
		this.temperature = temperature;
	}

	@Override
	public String toString() {
		// A null date prints as the word null.
		return "date=" + date + ", temperature=" + temperature;
	}
}
