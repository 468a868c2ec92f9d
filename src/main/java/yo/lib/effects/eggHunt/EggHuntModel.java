package yo.lib.effects.eggHunt;

/**
 * The Easter egg hunt: the ten eggs hidden in the landscapes, each landscape hiding some of them
 * by their ids, and whether its welcome has been seen.
 */
public class EggHuntModel {
	public static final int EGG_COUNT = 10;
	public boolean welcomeSeen = false;
	private final Egg[] myEggs = new Egg[EGG_COUNT];

	public EggHuntModel() {
		for (int i = 0; i < EGG_COUNT; i++) {
			myEggs[i] = new Egg(i);
		}
	}

	public Egg getEgg(int id) {
		// The id must be 0 to EGG_COUNT - 1; any other id throws ArrayIndexOutOfBoundsException.
		return myEggs[id];
	}
}
