package rs.lib.astro;

import java.util.Date;

import rs.lib.geo.EarthPosition;

/**
 * The sun in the sky of a place at a date. The result object is reused by every call.
 */
public class SunPositionCalculator {
	/**
	 * The moment of construction, until setDate is called.
	 */
	private double myJulianDay = AstroUtil.julianDay(System.currentTimeMillis());
	private double[] myEquatorial = new double[5];
	/**
	 * Returned by every calculate call and overwritten by the next one.
	 */
	private AstroPosition myPosition = new AstroPosition();

	/**
	 * @param date gmt date: its fields in the default time zone show the UTC time
	 */
	public void setDate(Date date) {
		myJulianDay = AstroUtil.julianDay(AstroUtil.toUtcMillis(date));
	}

	public AstroPosition calculate(EarthPosition position) {
		AstroUtil.sunEquatorial(myJulianDay, myEquatorial);
		AstroUtil.toHorizontal(myJulianDay, myEquatorial, position, myPosition);
		return myPosition;
	}
}
