package rs.lib.astro;

import rs.lib.geo.EarthPosition;

/**
 * SunPositionCalculator with the name the settings screen asks for.
 */
public class SunCalculator extends SunPositionCalculator {
	/**
	 * The object calculate returns; the next call overwrites it.
	 */
	public AstroPosition findSunPosition(EarthPosition position) {
		return calculate(position);
	}
}
