package rs.lib.util;

/**
 * Values that follow another along a shape; a straight ramp is MathUtil.map.
 */
public class Interpolation {
	/**
	 * A trapezoid over t: v0 up to t1, rising to v1 at t2, v1 up to t3, falling back to v0 at t4.
	 * For example interpolateTrapezoid(5, 0, 10, 20, 30, 0, 1) is 0.5.
	 */
	public static float interpolateTrapezoid(float t, float t1, float t2, float t3, float t4, float v0, float v1) {
		// map clamps, so before t1 this is v0, and from t2 to t3 it is v1.
		if (t < t3) return MathUtil.map(t, t1, t2, v0, v1);
		return MathUtil.map(t, t3, t4, v1, v0);
	}
}
