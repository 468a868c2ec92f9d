package yo.lib.town.car;

/**
 * Colours of the town's vehicles.
 */
public class CarColor {
	/**
	 * The bright colours of small cars and scooters.
	 */
	public static final int[] BUG = new int[] {0xC8102E, 0xF2C300, 0x2E7D32, 0x1565C0, 0xF57C00, 0x6A1B9A, 0xE8E8E8, 0x37474F, 0x80DEEA};
}
