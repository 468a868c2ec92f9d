package rs.lib.dob;

import rs.lib.actor.Actor;
import rs.lib.graphics.DisplayObject;

/**
 * Facts about display objects that their classes keep under different names.
 */
public class DobUtil {
	/**
	 * How deep the object stands: an actor's z, else its pseudo z; NaN when it has none.
	 */
	public static float getDobZ(DisplayObject dob) {
		// An actor's own z wins over pseudoZ.
		if (dob instanceof Actor) return ((Actor) dob).getZ();
		return dob.pseudoZ;
	}
}
