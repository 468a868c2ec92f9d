package rs.lib.util;

public class FloatMath {
	/**
	 * The part above the floor, e.g. 0.5 for both 5.5 and -5.5.
	 */
	public static float getFraction(float value) {
		return value - (float)Math.floor(value);
	}
}
