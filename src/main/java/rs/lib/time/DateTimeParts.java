package rs.lib.time;

import java.util.Date;

/**
 * A date read with its fields in the device zone, and the GMT offset in hours that those fields
 * were written in.
 */
public class DateTimeParts {
	public Date date;
	public float gmtOffset;

	public DateTimeParts(Date date, float gmtOffset) {
		this.date = date;
		this.gmtOffset = gmtOffset;
	}

	/**
	 * The same instant as a GMT date: fields in the device zone showing GMT.
	 */
	public Date toDate() {
		// A copy is passed, so date is left as it is. Fields of 14:00 written at offset 3 show
		// 11:00.
		return DateUtils.removeHourOffset(new Date(date.getTime()), gmtOffset);
	}
}
