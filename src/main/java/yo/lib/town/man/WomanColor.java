/*
 * Palettes NewManBody picks from at random.
 */
package yo.lib.town.man;

/**
 * Colours of women's things.
 */
public class WomanColor {
	/**
	 * Drawn for every figure, men included.
	 */
	public static final int[] UMBRELLA = new int[] {0xD13B3B, 0x3B6BD1, 0xF2B134, 0x3BA55C, 0x8E44AD, 0x303030, 0xE85D9A};
	public static final int[] COAT = new int[] {0xC0392B, 0xE8A0B0, 0x7A9CC6, 0xF2E0C0, 0x505050, 0x3BA55C, 0x8E44AD};
}
