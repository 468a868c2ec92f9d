package rs.lib.texture;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.util.HashMap;

import rs.lib.graphics.Container;
import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.GlTexture;
import rs.lib.graphics.Sprite;

/**
 * An atlas with symbols: trees of display objects made of the atlas's pictures, from the Symbol
 * and Image elements at the top of its description. A Symbol is a container (an rs.lib.sprite
 * Sprite) of Symbols and Images; an Image is a sprite of the region named by its texture
 * attribute, stretched to its width and height.
 * Each is placed at its x, y in its parent, lengths times scale, and named by its name.
 */
public class SpriteTree extends TextureAtlas {
	private final float myScale;
	/**
	 * Top-level elements other than SubTexture, by name; a later element with the same name
	 * replaces an earlier one.
	 */
	private final HashMap<String, Element> mySymbols = new HashMap<String, Element>();

	public SpriteTree(GlTexture baseTexture, float scale) {
		super(baseTexture);
		myScale = scale;
	}

	@Override
	protected void read(Document document) {
		// super.read takes the regions from the SubTexture elements; every other top-level element
		// becomes a symbol here.
		super.read(document);
		NodeList list = document.getDocumentElement().getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			Node node = list.item(i);
			// Only direct children of the root are symbols; nested elements are reached through
			// their parent in build.
			if (node instanceof Element && !"SubTexture".equals(((Element) node).getTagName())) {
				mySymbols.put(((Element) node).getAttribute("name"), (Element) node);
			}
		}
	}

	/**
	 * A new display object of the symbol, null when the tree has no symbol of that name.
	 */
	public DisplayObject createDisplayObject(String name) {
		Element e = mySymbols.get(name);
		// Each call builds a new tree from the element, so two calls never share display objects.
		return e == null ? null : build(e);
	}

	/**
	 * A new container of the symbol, null when the tree has no symbol of that name.
	 */
	public rs.lib.sprite.Sprite createSprite(String name) {
		// Every element that is not an Image builds an rs.lib.sprite Sprite, so the cast holds for
		// those symbols.
		return (rs.lib.sprite.Sprite) createDisplayObject(name);
	}

	/**
	 * The same as createDisplayObject.
	 */
	public DisplayObject get(String name) {
		return createDisplayObject(name);
	}

	private DisplayObject build(Element e) {
		DisplayObject dob;
		// Any tag other than Image becomes a container, not only Symbol.
		if ("Image".equals(e.getTagName())) {
			// A texture name missing from the atlas gets an empty region, not an error.
			Sprite sprite = new Sprite(getTexture(e.getAttribute("texture")));
			sprite.setWidth(length(e, "width"));
			sprite.setHeight(length(e, "height"));
			dob = sprite;
		} else {
			Container container = new rs.lib.sprite.Sprite();
			NodeList list = e.getChildNodes();
			for (int i = 0; i < list.getLength(); i++) {
				// Children are added in document order; text and comment nodes are skipped.
				if (list.item(i) instanceof Element) container.addChild(build((Element) list.item(i)));
			}
			dob = container;
		}
		// Name and position are set the same way for images and containers, after the children are
		// built.
		dob.name = e.getAttribute("name");
		dob.setX(length(e, "x"));
		dob.setY(length(e, "y"));
		return dob;
	}

	private float length(Element e, String attribute) {
		String value = e.getAttribute(attribute);
		// A missing attribute gives 0. A present value is scaled: x="10" at scale 1.5 gives 15. A
		// non-numeric value throws NumberFormatException.
		return value.isEmpty() ? 0 : Float.parseFloat(value) * myScale;
	}
}
