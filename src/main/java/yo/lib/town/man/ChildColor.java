/*
 * Palettes for children's figures, one array for each part.
 */
package yo.lib.town.man;

/**
 * Colours of children's hair and clothes.
 */
public class ChildColor {
	public static final int[] HAIR = new int[] {0x2B1D14, 0x4A3020, 0x7A5230, 0xB08850, 0xE0C080, 0x9A3A1A};
	public static final int[] COAT = new int[] {0xD13B3B, 0x3B6BD1, 0x3BA55C, 0xF2B134, 0x8E44AD, 0xF28C28, 0x2EAAC1, 0xE85D9A};
	public static final int[] PANTS = new int[] {0x2F3E70, 0x505050, 0x6B5B45, 0x3B5188, 0x4F6C4E};
	/**
	 * SOCKS repeats three COAT entries and one PANTS entry.
	 */
	public static final int[] SOCKS = new int[] {0xFFFFFF, 0xD13B3B, 0x3B6BD1, 0xF2B134, 0x505050};
}
