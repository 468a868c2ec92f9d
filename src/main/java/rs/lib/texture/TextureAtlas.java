package rs.lib.texture;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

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
	/**
	 * Textures handed out so far, by name, unknown names included, so each name always gives the
	 * same Texture object.
	 */
	private final HashMap<String, Texture> myTextures = new HashMap<String, Texture>();

	public TextureAtlas(GlTexture baseTexture) {
		myBaseTexture = baseTexture;
	}

	/**
	 * Takes the regions from the SubTexture elements (name, x, y, width, height) of the atlas's
	 * description.
	 */
	protected void read(Document document) {
		NodeList list = document.getElementsByTagName("SubTexture");
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			// Each SubTexture needs numeric x, y, width and height; a missing one reads as empty
			// and throws NumberFormatException.
			Rectangle rect = new Rectangle(Float.parseFloat(e.getAttribute("x")), Float.parseFloat(e.getAttribute("y")),
					Float.parseFloat(e.getAttribute("width")), Float.parseFloat(e.getAttribute("height")));
			// A repeated name keeps the region of its last element.
			myRegions.put(e.getAttribute("name"), rect);
		}
	}

	public Texture getTexture(String name) {
		Texture texture = myTextures.get(name);
		if (texture != null) return texture;
		Rectangle rect = myRegions.get(name);
		// An unknown name gets an empty rectangle instead of null, and it is cached like a real
		// region.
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
		// Numbering starts at 0 and stops at the first gap: with name0, name1 and name3 there are
		// only two textures.
		while (myRegions.containsKey(name + list.size())) {
			list.add(getTexture(name + list.size()));
		}
		return list.toArray(new Texture[list.size()]);
	}

	public void dispose() {
		// Every Texture taken from this atlas shares this one base texture.
		myBaseTexture.dispose();
	}
}
