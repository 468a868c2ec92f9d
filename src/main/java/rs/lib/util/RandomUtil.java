package rs.lib.util;

import rs.lib.Range;

/**
 * Random numbers and picks, all from Math.random().
 */
public class RandomUtil {
	/**
	 * An int from min to max, both included.
	 */
	public static int range(int min, int max) {
		// Math.random() is below 1, so range(1, 3) draws 0..2 and adds 1. max is reached but never
		// passed.
		return min + (int)(Math.random() * (max - min + 1));
	}

	/**
	 * A float from min up to max.
	 */
	public static float randomFloat(float min, float max) {
		return min + (float)Math.random() * (max - min);
	}

	public static float randomInRange(Range range) {
		return randomFloat(range.getMin(), range.getMax());
	}

	public static long randomLongInRange(Range range) {
		// The cast truncates toward zero.
		return (long)randomInRange(range);
	}

	public static String pick(String[] items) {
		return items[randomIndex(items)];
	}

	public static int pick(int[] items) {
		// An empty array throws ArrayIndexOutOfBoundsException.
		return items[(int)(Math.random() * items.length)];
	}

	/**
	 * The index of one of the weights, each drawn in proportion to its weight: with 0.9 and 0.1,
	 * index 0 nine times out of ten.
	 */
	public static int pick(float[] weights) {
		float total = 0;
		for (float w : weights) {
			total += w;
		}
		float r = (float)Math.random() * total;
		for (int i = 0; i < weights.length; i++) {
			r -= weights[i];
			// All-zero weights never go below zero, so they fall to the last index.
			if (r < 0) return i;
		}
		// Rounding may leave r at 0 after the last weight.
		return weights.length - 1;
	}

	public static int randomIndex(Object[] items) {
		return (int)(Math.random() * items.length);
	}
}
