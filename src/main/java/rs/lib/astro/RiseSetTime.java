package rs.lib.astro;

import java.util.Date;
import java.util.Locale;

import rs.lib.geo.EarthPosition;
import rs.lib.time.DateUtils;
import rs.lib.time.RsDateTime;

/**
 * Rise and set in the 24 hours from a gmt date (fields in the default time zone show UTC); the
 * times come back as local dates, the gmt time plus timeZone hours, null when there is none. As an
 * RsDateTime, the span from rise to set in local hours.
 */
public class RiseSetTime implements HumanDarkTime, RsDateTime {
	/**
	 * Milliseconds in a day.
	 */
	private static final long DAY = 86400000L;
	/**
	 * Scan step; a dip or peak shorter than this is missed.
	 */
	private static final long STEP = 600000L;
	private EarthPosition myPosition;
	private RiseSetType myType;
	private Date myRiseTime;
	private Date mySetTime;
	/**
	 * Scratch space shared by every height() call.
	 */
	private double[] myEquatorial = new double[5];
	private AstroPosition myTempPosition = new AstroPosition();

	public RiseSetTime(EarthPosition position, Date date, float timeZone, RiseSetType type) {
		myPosition = position;
		myType = type;

		long start = AstroUtil.toUtcMillis(date);
		// Added to a UTC millisecond, this gives a Date whose default-zone fields show UTC plus
		// timeZone hours. For example, timeZone 5.5 adds 19 800 000 ms.
		long localShift = date.getTime() - start + (long)(timeZone * 3600000f);
		double h0 = height(start);
		// 144 steps of 10 minutes; the last step ends exactly 24 hours after start.
		for (long t0 = start; t0 < start + DAY; t0 += STEP) {
			long t1 = t0 + STEP;
			double h1 = height(t1);
			// Below the limit at t0, so a sign change in this step is a rise.
			boolean up = h0 < 0;
			if (up != (h1 < 0)) {
				Date local = new Date(findCrossing(t0, t1, up) + localShift);
				// Only the first rise and the first set of the 24 hours are kept.
				if (up && myRiseTime == null) myRiseTime = local;
				if (!up && mySetTime == null) mySetTime = local;
			}
			h0 = h1;
		}
	}

	public Date getRiseTime() {
		return myRiseTime;
	}

	public Date getSetTime() {
		return mySetTime;
	}

	public float getStart() {
		return DateUtils.getHoursOfDay(myRiseTime);
	}

	public float getEnd() {
		return DateUtils.getHoursOfDay(mySetTime);
	}

	/**
	 * Bisection down to a second.
	 */
	private long findCrossing(long t0, long t1, boolean up) {
		// t0 stays on the before side and t1 on the after side; the answer is within half a
		// second.
		while (t1 - t0 > 1000) {
			long t = (t0 + t1) / 2;
			if ((height(t) < 0) == up) t0 = t;
			else t1 = t;
		}
		return (t0 + t1) / 2;
	}

	/**
	 * Elevation above the level that counts as rise and set, at UTC milliseconds.
	 */
	private double height(long time) {
		double jd = AstroUtil.julianDay(time);
		if (myType == RiseSetType.MOON) {
			AstroUtil.moonEquatorial(jd, myEquatorial);
		}
		else {
			AstroUtil.sunEquatorial(jd, myEquatorial);
		}
		AstroUtil.toHorizontal(jd, myEquatorial, myPosition, myTempPosition);
		// Civil twilight ends at -6°; otherwise the limit is -0.833° for refraction and the
		// semidiameter.
		float limit = myType == RiseSetType.SUN_HUMAN_DARK ? -6f : -0.833f;
		return myTempPosition.elevation - limit;
	}

	@Override
	public String toString() {
		return myType + "\nrise " + format(myRiseTime) + "\nset " + format(mySetTime);
	}

	private static String format(Date d) {
		return d == null ? "none" : String.format(Locale.US, "%tF %<tR", d);
	}
}
