package yo.lib.effects.eggHunt;

/**
 * One of the hidden Easter eggs, found or not yet.
 */
public class Egg {
	/**
	 * This is the index into the model's egg array, 0 to EGG_COUNT - 1.
	 */
	public final int id;
	public boolean found = false;

	public Egg(int id) {
		this.id = id;
	}
}
