package rs.lib.resource;

import rs.lib.graphics.Image;
import rs.lib.graphics.Texture;
import rs.lib.texture.TextureAtlas;

/**
 * The pictures of an atlas by name: single ones, and the frames of an animation named with their
 * index after the name.
 */
public class ResourceManager {
	private final TextureAtlas myAtlas;

	public ResourceManager(TextureAtlas atlas) {
		myAtlas = atlas;
	}

	public Texture getTexture(String name) {
		return myAtlas.getTexture(name);
	}

	public Texture[] getTextures(String name) {
		return myAtlas.getTextures(name);
	}

	/**
	 * Same as getTextures.
	 */
	public Texture[] get(String name) {
		return getTextures(name);
	}

	public Image createImage(String name) {
		return new Image(getTexture(name));
	}

	/**
	 * Same as createImage: an icon is a new image of the named texture.
	 */
	public Image loadIcon(String name) {
		return createImage(name);
	}
}
