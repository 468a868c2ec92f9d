package rs.lib.texture;

import rs.lib.graphics.Frame;
import rs.lib.graphics.GlTexture;

/**
 * A texture atlas of animation frames.
 */
public class Atlas extends TextureAtlas {
	/**
	 * Density index the pictures were drawn for (see AppUtils.getScale), -1 when unknown.
	 */
	public int dpi = -1;

	public Atlas(GlTexture baseTexture) {
		super(baseTexture);
	}

	/**
	 * Each call makes a new Frame, but the region's Texture comes from the atlas cache and is
	 * shared.
	 */
	public Frame getFrame(String name) {
		return new Frame(this, getTexture(name));
	}
}
