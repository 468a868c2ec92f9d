package rs.lib.time;

import java.util.Date;

/**
 * A span of time from start to end.
 */
public class TimeRange {
	public Date start;
	public Date end;

	/**
	 * Order is not checked: end may come before start, and either may be null.
	 */
	public TimeRange(Date start, Date end) {
		this.start = start;
		this.end = end;
	}
}
