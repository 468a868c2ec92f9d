/*
 * Palettes of RGB colours for grown-up figures, from which NewManBody picks at random.
 */
package yo.lib.town.man;

/**
 * Colours of grown-ups' things.
 */
public class ManColor {
	public static final int[] SNEAKERS = new int[] {0xFFFFFF, 0xE0E0E0, 0x505050, 0xD13B3B, 0x3B6BD1, 0xF2B134};
	public static final int[] USHANKA = new int[] {0x5A4632, 0x3A3A3A, 0x7A6A58, 0x2F3E70};
	/**
	 * NewManBody gives a figure with this last tone the first HAIR colour instead of a random one.
	 */
	public static final int[] SKIN = new int[] {0xF5D0B5, 0xE8B896, 0xD09A72, 0xA86F4C, 0x555555};
	public static final int[] HAIR = new int[] {0x1E1510, 0x3A2718, 0x6B4A2B, 0xA07848, 0xD8B878, 0x909090};
	/**
	 * NewManBody also uses it for a hat that is not an ushanka.
	 */
	public static final int[] COAT = new int[] {0x505050, 0x2F3E70, 0x705943, 0x364935, 0x8E7A57, 0x83461B, 0xA03030, 0x3B5188};
	public static final int[] PANTS = new int[] {0x2F3E70, 0x303030, 0x505050, 0x6B5B45, 0x8E7A57};
}
