package rs.lib;

/**
 * Conversions between the numbered sides and directions of actors.
 */
public class NumberUtil {
	/**
	 * Swaps 1 and 2, so the left entrance (1) gives the direction that moves right (2) and the
	 * right entrance gives the direction that moves left; 0, none, stays 0.
	 */
	public static int convert(int value) {
		// Applying it twice gives the value back.
		if (value == 1) return 2;
		if (value == 2) return 1;
		return value;
	}
}
