package yo.lib.stage.landscape.parts;

import rs.lib.graphics.DisplayObject;

/**
 * The pictures of a landscape's land for each season; a book is made for the landscape's own
 * sprite trees.
 */
public abstract class SpriteTreeSeasonBook {
	/**
	 * A new display object of the picture with the key, for the season now on stage.
	 */
	public abstract DisplayObject buildDobForKey(String key);
}
