package yo.lib.stage.model.thunder;

/**
 * One lightning strike of a thunderstorm.
 */
public class Thunderbolt {
	/**
	 * Shared by all bolts, so uins run "1", "2", "3" in the order bolts are made.
	 */
	private static int ourCounter = 0;

	private final String myUin;
	/**
	 * Where it strikes across the view, -1 at the left edge to 1 at the right.
	 */
	public float pan;

	public Thunderbolt(float pan) {
		myUin = Integer.toString(++ourCounter);
		this.pan = pan;
	}

	public String getUin() {
		return myUin;
	}
}
