package rs.lib.util;

public class FloatMath {
	/**
	 * The part after the point, with the value's sign: 0.25 for 2.25, -0.25 for -2.25.
	 */
	public static float getFraction(float value) {
		// The cast truncates toward zero, which keeps the value's sign.
		return value - (int)value;
	}
}
