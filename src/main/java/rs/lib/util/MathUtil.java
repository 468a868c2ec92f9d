package rs.lib.util;

public class MathUtil {
	/**
	 * Maps value from a1..a2 onto b1..b2, clamped to b1..b2; a2 may be below a1. For example
	 * map(0.5, 0, 1, 10, 20) is 15 and map(2, 0, 1, 10, 20) is 20.
	 */
	public static float map(float value, float a1, float a2, float b1, float b2) {
		// Equal a1 and a2 make k infinite, which is then clamped, or NaN when value equals them
		// too.
		float k = (value - a1) / (a2 - a1);
		if (k < 0) k = 0;
		else if (k > 1) k = 1;
		return b1 + (b2 - b1) * k;
	}

	/**
	 * Whether turning from one angle to another, in radians within 0..2π, passes angle on the way;
	 * the turn goes down when negative is true, otherwise up, and wraps at 2π. Landing on angle
	 * or starting from it is not passing it.
	 */
	public static boolean isAngleCrossed(float from, float to, float angle, boolean negative) {
		double full = Math.PI * 2;
		double turn = negative ? from - to : to - from;
		double toAngle = negative ? from - angle : angle - from;
		// Java's % keeps the sign of the dividend, so adding full and taking % again brings both
		// values into 0..2π.
		turn = (turn % full + full) % full;
		toAngle = (toAngle % full + full) % full;
		return toAngle > 0 && toAngle < turn;
	}
}
