/*
 * Computes where the sun and moon stand in the sky for a place and an instant. A date becomes UTC
 * milliseconds through toUtcMillis and then a Julian day through julianDay. sunEquatorial or
 * moonEquatorial fills a caller-owned array of at least five slots, indexed by RA to PARALLAX.
 * toHorizontal then reads that array through hourAngle and writes elevation and azimuth into an
 * AstroPosition, so the array must be filled first. normalize keeps every returned longitude,
 * right ascension and azimuth in 0..360.
 */
package rs.lib.astro;

import java.util.Date;

import rs.lib.geo.EarthPosition;

/**
 * Low-precision sun (NOAA) and moon (Meeus) formulas. Angles are in degrees.
 */
public class AstroUtil {
	/**
	 * Multiply degrees by this to get radians; divide radians by it to get degrees back.
	 */
	private static final double RAD = Math.PI / 180;
	/**
	 * Equatorial arrays hold right ascension, declination, ecliptic longitude, ecliptic latitude
	 * and horizontal parallax.
	 */
	static final int RA = 0, DEC = 1, LON = 2, LAT = 3, PARALLAX = 4;

	/**
	 * A body east of the meridian climbs.
	 */
	public static boolean isRising(AstroPosition p) {
		// Azimuth runs from north through east, so 0..180 is the eastern half; exactly 0 or 180
		// counts as not rising.
		return p.azimuth > 0 && p.azimuth < 180;
	}

	/**
	 * @param gmt date whose fields in the default time zone show the UTC time
	 */
	static long toUtcMillis(Date gmt) {
		// getTimezoneOffset gives UTC minus local in minutes, taken at this date. In UTC+2 the
		// offset is -120, and a date showing 10:00 is the instant 08:00 UTC; adding 2 hours gives
		// 10:00 UTC.
		return gmt.getTime() - gmt.getTimezoneOffset() * 60000L;
	}

	static double julianDay(long utcMillis) {
		// Milliseconds become days, shifted so that millisecond 0 is Julian day 2440587.5.
		return utcMillis / 86400000.0 + 2440587.5;
	}

	static void sunEquatorial(double jd, double[] out) {
		// Julian centuries counted from Julian day 2451545.0.
		double t = (jd - 2451545.0) / 36525;
		double l0 = 280.46646 + t * (36000.76983 + t * 0.0003032);
		// The mean anomaly goes to radians because it is only used inside sin, while l0 stays in
		// degrees because it is added to.
		double m = (357.52911 + t * (35999.05029 - t * 0.0001537)) * RAD;
		double c = Math.sin(m) * (1.914602 - t * (0.004817 + t * 0.000014))
			+ Math.sin(2 * m) * (0.019993 - t * 0.000101)
			+ Math.sin(3 * m) * 0.000289;
		double omega = (125.04 - 1934.136 * t) * RAD;
		// apparent longitude: aberration and nutation
		double lon = l0 + c - 0.00569 - 0.00478 * Math.sin(omega);
		// The sun's ecliptic latitude is taken as 0, and the obliquity gets the same omega term as
		// the longitude.
		double obliquity = meanObliquity(t) + 0.00256 * Math.cos(omega);
		// Zero parallax makes the correction in toHorizontal vanish for the sun.
		out[PARALLAX] = 0;
		toEquatorial(lon, 0, obliquity, out);
	}

	static void moonEquatorial(double jd, double[] out) {
		double t = (jd - 2451545.0) / 36525;
		// The mean longitude stays in degrees; the other four arguments become radians for the
		// sine series.
		double l = 218.3164477 + 481267.88123421 * t;
		double d = (297.8501921 + 445267.1114034 * t) * RAD;
		double m = (357.5291092 + 35999.0502909 * t) * RAD;
		double mm = (134.9633964 + 477198.8675055 * t) * RAD;
		double f = (93.2720950 + 483202.0175233 * t) * RAD;
		// The longitude is left unnormalized here because toEquatorial normalizes it.
		double lon = l + 6.288774 * Math.sin(mm)
			+ 1.274027 * Math.sin(2 * d - mm)
			+ 0.658314 * Math.sin(2 * d)
			+ 0.213618 * Math.sin(2 * mm)
			- 0.185116 * Math.sin(m)
			- 0.114332 * Math.sin(2 * f)
			+ 0.058793 * Math.sin(2 * d - 2 * mm)
			+ 0.057066 * Math.sin(2 * d - m - mm)
			+ 0.053322 * Math.sin(2 * d + mm)
			+ 0.045758 * Math.sin(2 * d - m)
			- 0.040923 * Math.sin(m - mm)
			- 0.034720 * Math.sin(d)
			- 0.030383 * Math.sin(m + mm);
		double lat = 5.128122 * Math.sin(f)
			+ 0.280602 * Math.sin(mm + f)
			+ 0.277693 * Math.sin(mm - f)
			+ 0.173237 * Math.sin(2 * d - f)
			+ 0.055413 * Math.sin(2 * d - mm + f)
			+ 0.046271 * Math.sin(2 * d - mm - f)
			+ 0.032573 * Math.sin(2 * d + f)
			+ 0.017198 * Math.sin(2 * mm + f);
		// distance in km
		double r = 385000.56 - 20905.355 * Math.cos(mm)
			- 3699.111 * Math.cos(2 * d - mm)
			- 2955.968 * Math.cos(2 * d)
			- 569.925 * Math.cos(2 * mm);
		// Horizontal parallax in degrees, from the ratio of the Earth's radius to the distance r.
		out[PARALLAX] = Math.asin(6378.14 / r) / RAD;
		// The moon uses the mean obliquity, without the nutation term the sun gets.
		toEquatorial(lon, lat, meanObliquity(t), out);
	}

	/**
	 * Fills p from an equatorial array; the parallax lowers the elevation seen from the surface.
	 */
	static void toHorizontal(double jd, double[] eq, EarthPosition position, AstroPosition p) {
		double phi = position.getLatitude() * RAD;
		double h = hourAngle(jd, eq, position) * RAD;
		double dec = eq[DEC] * RAD;
		double e = Math.asin(Math.sin(phi) * Math.sin(dec) + Math.cos(phi) * Math.cos(dec) * Math.cos(h));
		// The parallax lowers the elevation by an amount scaled by cos(e); the sun's zero parallax
		// leaves e unchanged.
		e -= eq[PARALLAX] * RAD * Math.cos(e);
		// atan2 gives -180..180 measured from north; normalize below maps this to 0..360.
		double a = Math.atan2(-Math.cos(dec) * Math.sin(h), Math.sin(dec) * Math.cos(phi) - Math.cos(dec) * Math.sin(phi) * Math.cos(h));
		p.elevation = (float)(e / RAD);
		p.azimuth = (float)normalize(a / RAD);
	}

	static double hourAngle(double jd, double[] eq, EarthPosition position) {
		double d = jd - 2451545.0;
		double t = d / 36525;
		// Greenwich mean sidereal time in degrees; adding the east longitude and subtracting RA
		// gives an hour angle that is positive west of the meridian.
		double siderealTime = 280.46061837 + 360.98564736629 * d + t * t * (0.000387933 - t / 38710000);
		return normalize(siderealTime + position.getLongitude() - eq[RA]);
	}

	static double normalize(double degrees) {
		// Java % keeps the sign of the dividend, so -30 stays -30 and the next line turns it into
		// 330.
		degrees %= 360;
		return degrees < 0 ? degrees + 360 : degrees;
	}

	private static double meanObliquity(double t) {
		// 23°26′21.448″, minus a polynomial in arcseconds, converted to degrees.
		return 23 + (26 + (21.448 - t * (46.815 + t * (0.00059 - t * 0.001813))) / 60) / 60;
	}

	private static void toEquatorial(double lon, double lat, double obliquity, double[] out) {
		double l = lon * RAD;
		double b = lat * RAD;
		double e = obliquity * RAD;
		// atan2 puts the right ascension in the correct quadrant, which a plain atan would not.
		out[RA] = normalize(Math.atan2(Math.sin(l) * Math.cos(e) - Math.tan(b) * Math.sin(e), Math.cos(l)) / RAD);
		out[DEC] = Math.asin(Math.sin(b) * Math.cos(e) + Math.cos(b) * Math.sin(e) * Math.sin(l)) / RAD;
		out[LON] = normalize(lon);
		out[LAT] = lat;
	}
}
