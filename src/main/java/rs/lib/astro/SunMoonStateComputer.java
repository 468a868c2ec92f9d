package rs.lib.astro;

import java.util.Date;

import rs.lib.geo.EarthPosition;

/**
 * Sun and moon of a place at a date. Results go into state, the same object on every call.
 */
public class SunMoonStateComputer {
	private static final double RAD = Math.PI / 180;
	public final SunMoonState state = new SunMoonState();
	/**
	 * The moment of construction, until setDate or setTime is called.
	 */
	private double myJulianDay = AstroUtil.julianDay(System.currentTimeMillis());
	/**
	 * Kept between calls, because computeMoonAngle reads both arrays that compute just filled.
	 */
	private double[] mySun = new double[5];
	private double[] myMoon = new double[5];

	/**
	 * @param date gmt date: its fields in the default time zone show the UTC time
	 */
	public void setDate(Date date) {
		myJulianDay = AstroUtil.julianDay(AstroUtil.toUtcMillis(date));
	}

	/**
	 * @param time UTC milliseconds since 1970
	 */
	public void setTime(long time) {
		myJulianDay = AstroUtil.julianDay(time);
	}

	/**
	 * Fills only the sun part of the state.
	 */
	public AstroPosition getSunPosition(EarthPosition position) {
		AstroUtil.sunEquatorial(myJulianDay, mySun);
		AstroUtil.toHorizontal(myJulianDay, mySun, position, state.sunPosition);
		return state.sunPosition;
	}

	public SunMoonState compute(EarthPosition position) {
		// Must come first: the phase and angle below read mySun.
		getSunPosition(position);
		AstroUtil.moonEquatorial(myJulianDay, myMoon);
		AstroUtil.toHorizontal(myJulianDay, myMoon, position, state.moonPosition);

		// elongation of the moon from the sun; the phase angle is 180° minus it
		double dLon = (myMoon[AstroUtil.LON] - mySun[AstroUtil.LON]) * RAD;
		// Sun latitude is taken as zero, so the elongation cosine is cos(moon latitude) times
		// cos(dLon).
		double cosElongation = Math.cos(myMoon[AstroUtil.LAT] * RAD) * Math.cos(dLon);
		// Elongation 90° gives 0.5 and elongation 180° gives 1.
		state.moonPhase = (1 - cosElongation) / 2;
		// When the moon is 0..180° east of the sun, it is waxing.
		state.moonGrowing = AstroUtil.normalize(dLon / RAD) < 180;
		state.moonAngle = computeMoonAngle(position);
		return state;
	}

	/**
	 * Position angle of the bright limb (from the north) minus the parallactic angle.
	 */
	private double computeMoonAngle(EarthPosition position) {
		double ra = myMoon[AstroUtil.RA] * RAD;
		double dec = myMoon[AstroUtil.DEC] * RAD;
		double sunRa = mySun[AstroUtil.RA] * RAD;
		double sunDec = mySun[AstroUtil.DEC] * RAD;
		// Position angle of the bright limb, measured from the north toward the sun.
		double limb = Math.atan2(Math.cos(sunDec) * Math.sin(sunRa - ra), Math.sin(sunDec) * Math.cos(dec) - Math.cos(sunDec) * Math.sin(dec) * Math.cos(sunRa - ra));
		double h = AstroUtil.hourAngle(myJulianDay, myMoon, position) * RAD;
		double phi = position.getLatitude() * RAD;
		double parallactic = Math.atan2(Math.sin(h), Math.tan(phi) * Math.cos(dec) - Math.sin(dec) * Math.cos(h));
		// Turned into the observer's sky frame and folded to 0..360.
		return AstroUtil.normalize((limb - parallactic) / RAD);
	}
}
