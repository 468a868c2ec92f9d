package rs.lib;

/**
 * A span of numbers from min to max, such as a delay range in ms or a sky level range.
 */
public class Range {
	private float myMin;
	private float myMax;

	/**
	 * min is not checked against max.
	 */
	public Range(float min, float max) {
		myMin = min;
		myMax = max;
	}

	public float getMin() {
		return myMin;
	}

	public float getMax() {
		return myMax;
	}
}
