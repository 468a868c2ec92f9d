package rs.lib;

/**
 * Directions of actors along x: 1 moves left, 2 moves right.
 */
public class DirectionUtil {
	/**
	 * -1 for left (1), 1 for right (2), 0 for anything else.
	 */
	public static int toSign(int direction) {
		// Any other value, 0 included, gives 0, so the actor does not move along x.
		if (direction == 1) return -1;
		if (direction == 2) return 1;
		return 0;
	}
}
