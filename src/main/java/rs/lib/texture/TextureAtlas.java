package rs.lib.texture;

import java.util.ArrayList;
import java.util.HashMap;

import rs.lib.graphics.GlTexture;
import rs.lib.graphics.Rectangle;
import rs.lib.graphics.Texture;

/**
 * Named regions of one GL texture. A name that the atlas description lacks, as every name of an
 * atlas without one does, gets an empty region of the texture, kept for later asks.
 */
public class TextureAtlas {
	protected final GlTexture myBaseTexture;
	private final HashMap<String, Rectangle> myRegions = new HashMap<String, Rectangle>();
	private final HashMap<String, Texture> myTextures = new HashMap<String, Texture>();

	public TextureAtlas(GlTexture baseTexture) {
		myBaseTexture = baseTexture;
	}

	void addRegion(String name, Rectangle rect) {
		myRegions.put(name, rect);
	}

	public Texture getTexture(String name) {
		Texture texture = myTextures.get(name);
		if (texture != null) return texture;
		Rectangle rect = myRegions.get(name);
		if (rect == null) rect = new Rectangle();
		texture = new Texture(myBaseTexture, rect);
		myTextures.put(name, texture);
		return texture;
	}

	/**
	 * The regions named name0, name1 and on, in that order, up to the first index missing.
	 */
	public Texture[] getTextures(String name) {
		ArrayList<Texture> list = new ArrayList<Texture>();
		while (myRegions.containsKey(name + list.size())) {
			list.add(getTexture(name + list.size()));
		}
		return list.toArray(new Texture[list.size()]);
	}

	public void dispose() {
		myBaseTexture.dispose();
	}
}
