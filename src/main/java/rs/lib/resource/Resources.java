package rs.lib.resource;

import rs.lib.texture.TextureAtlas;

/**
 * Another name of ResourceManager.
 */
public class Resources extends ResourceManager {
	/**
	 * Takes the atlas as ResourceManager does.
	 */
	public Resources(TextureAtlas atlas) {
		super(atlas);
	}
}
