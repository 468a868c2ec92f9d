package yo.lib.model.location.weather;

import java.util.Date;

import rs.lib.time.DateUtils;
import rs.lib.time.TimePoint;

/**
 * The lowest and the highest temperature over a span of time, each with its time; an end is null
 * until a temperature is seen.
 */
public class TemperaturePointRange {
	public TimePoint min;
	public TimePoint max;

	public TemperaturePointRange(TimePoint min, TimePoint max) {
		this.min = min;
		this.max = max;
	}

	/**
	 * Widens the range to take in the temperature at the date; NaN is not a temperature and is
	 * skipped. The date is kept, not copied.
	 */
	public void expand2(Date date, float temperature) {
		if (Float.isNaN(temperature)) return;
		// Comparisons are strict, so for equal temperatures the first date seen is kept.
		if (min == null || temperature < min.temperature) {
			// min and max always get points of their own, even when one temperature sets both.
			min = new TimePoint(date, temperature);
		}
		if (max == null || temperature > max.temperature) {
			max = new TimePoint(date, temperature);
		}
	}

	/**
	 * Moves both ends from GMT to the local time of the time zone (hours). Each end gets a new
	 * point and date, so an end shared with the other one, or with a forecast point, is moved once
	 * and left unchanged where it came from.
	 */
	public void toLocalTime(float timeZone) {
		if (min != null) {
			// Each call shifts the ends again, so calling it twice moves them twice.
			min = new TimePoint(DateUtils.applyHourOffset(DateUtils.copyDate(min.date), timeZone), min.temperature);
		}
		if (max != null) {
			max = new TimePoint(DateUtils.applyHourOffset(DateUtils.copyDate(max.date), timeZone), max.temperature);
		}
	}

	@Override
	public String toString() {
		return "min " + min + ", max " + max;
	}
}
