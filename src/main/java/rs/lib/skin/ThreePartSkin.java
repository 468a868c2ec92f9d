/*
 * Cuts a texture's rectangle into start, middle and end pieces along one axis. Each piece is a new
 * Texture over the same base texture, placed from the rectangle's own x and y.
 */
package rs.lib.skin;

import rs.lib.graphics.Rectangle;
import rs.lib.graphics.Texture;

/**
 * A texture cut into three pieces along one axis: a start of startSize, a middle, and an end of
 * endSize, in the texture's pixels.
 */
public class ThreePartSkin {
	public static final String HORIZONTAL = "horizontal";
	public static final String VERTICAL = "vertical";

	private final Texture myTexture;
	private final float myStartSize;
	private final float myEndSize;
	private final String myOrientation;
	private final Texture myStartTexture;
	private final Texture myMiddleTexture;
	private final Texture myEndTexture;

	public ThreePartSkin(Texture texture, float startSize, float endSize, String orientation) {
		myTexture = texture;
		myStartSize = startSize;
		myEndSize = endSize;
		myOrientation = orientation;
		Rectangle r = texture.getRect();
		// Any orientation other than HORIZONTAL, null included, cuts from top to bottom.
		if (HORIZONTAL.equals(orientation)) {
			myStartTexture = piece(r.x, r.y, startSize, r.height);
			// With a texture 40 wide at x 100, a start of 10 and an end of 12, the pieces sit at
			// 100, 110 and 128, with widths 10, 18 and 12.
			myMiddleTexture = piece(r.x + startSize, r.y, r.width - startSize - endSize, r.height);
			myEndTexture = piece(r.x + r.width - endSize, r.y, endSize, r.height);
		} else {
			myStartTexture = piece(r.x, r.y, r.width, startSize);
			myMiddleTexture = piece(r.x, r.y + startSize, r.width, r.height - startSize - endSize);
			myEndTexture = piece(r.x, r.y + r.height - endSize, r.width, endSize);
		}
	}

	/**
	 * It reads myTexture, which the constructor assigns before its first call.
	 */
	private Texture piece(float x, float y, float width, float height) {
		return new Texture(myTexture.getBaseTexture(), new Rectangle(x, y, width, height));
	}

	public Texture getTexture() {
		return myTexture;
	}

	public String getOrientation() {
		return myOrientation;
	}

	public float getStartSize() {
		return myStartSize;
	}

	public float getEndSize() {
		return myEndSize;
	}

	public Texture getStartTexture() {
		return myStartTexture;
	}

	public Texture getMiddleTexture() {
		return myMiddleTexture;
	}

	public Texture getEndTexture() {
		return myEndTexture;
	}
}
