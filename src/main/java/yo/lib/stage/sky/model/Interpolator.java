package yo.lib.stage.sky.model;

import rs.lib.color.ColorUtils;

/**
 * A value that follows the sun's or moon's elevation, in degrees: given at some elevations and
 * blended linearly in between, held at the ends. Values are Floats, or Integers for RGB colours.
 */
abstract class Interpolator {
	/**
	 * Keys rise strictly, one per value; neighbouring values are both Floats or both Integers.
	 */
	private final float[] myKeys;
	private final Object[] myValues;

	protected Interpolator(float[] keys, Object[] values) {
		myKeys = keys;
		myValues = values;
	}

	public Object get(float x) {
		// Below the first key gives the first value, above the last key the last value.
		if (x <= myKeys[0]) return myValues[0];
		for (int i = 1; i < myKeys.length; i++) {
			if (x > myKeys[i]) continue;
			// For keys {-2, 2, 15, 40} and values {0, 1, 0.7, 0.5}, x = 0 lands between -2 and 2:
			// k = 2 / 4 = 0.5, giving 0.5.
			float k = (x - myKeys[i - 1]) / (myKeys[i] - myKeys[i - 1]);
			Object a = myValues[i - 1];
			Object b = myValues[i];
			if (a instanceof Integer) return ColorUtils.interpolate((Integer) a, (Integer) b, k);
			return (Float) a + ((Float) b - (Float) a) * k;
		}
		return myValues[myValues.length - 1];
	}
}
