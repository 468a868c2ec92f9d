/*
 * Adds only constructors; both end at the skin's, passing texture, start and end sizes unchanged.
 */
package rs.lib.texture;

import rs.lib.graphics.Texture;
import rs.lib.skin.ThreePartSkin;

/**
 * Another name of ThreePartSkin; horizontal unless told otherwise.
 */
public class ThreePartTexture extends ThreePartSkin {
	/**
	 * Delegates to the four-argument constructor with HORIZONTAL as orientation.
	 */
	public ThreePartTexture(Texture texture, float startSize, float endSize) {
		this(texture, startSize, endSize, HORIZONTAL);
	}

	public ThreePartTexture(Texture texture, float startSize, float endSize, String orientation) {
		super(texture, startSize, endSize, orientation);
	}
}
