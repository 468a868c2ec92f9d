package rs.lib.skin;

import rs.lib.graphics.Rectangle;
import rs.lib.graphics.Texture;

/**
 * A texture cut into nine pieces by its border rectangle, the middle piece in the texture's own
 * coordinates: the corners outside it keep their size when stretched, the edges stretch along
 * one axis and the middle along both.
 */
public class NineSliceSkin {
	private final Texture myTexture;
	private final Rectangle myBorderRect;
	private final Texture[] myPieces = new Texture[9];

	public NineSliceSkin(Texture texture, Rectangle borderRect) {
		myTexture = texture;
		myBorderRect = borderRect;
		Rectangle r = texture.getRect();
		// Cut lines, relative to the texture's rect: 0, the border's left, its right, the full
		// width.
		float[] xs = {0, borderRect.x, borderRect.x + borderRect.width, r.width};
		float[] ys = {0, borderRect.y, borderRect.y + borderRect.height, r.height};
		for (int row = 0; row < 3; row++) {
			for (int column = 0; column < 3; column++) {
				// Pieces go row by row at row*3+column: a 30x30 texture with border (10,10,10,10)
				// gives a 10x10 top-left at the rect's origin and a 10x10 middle at 10,10.
				Rectangle piece = new Rectangle(r.x + xs[column], r.y + ys[row], xs[column + 1] - xs[column], ys[row + 1] - ys[row]);
				// Every piece uses the same base texture; only the rectangle differs.
				myPieces[row * 3 + column] = new Texture(texture.getBaseTexture(), piece);
			}
		}
	}

	public Texture getTexture() {
		return myTexture;
	}

	public Rectangle getBorderRect() {
		return myBorderRect;
	}

	public Texture getTopLeft() {
		return myPieces[0];
	}

	public Texture getTopCenter() {
		return myPieces[1];
	}

	public Texture getTopRight() {
		return myPieces[2];
	}

	public Texture getMiddleLeft() {
		return myPieces[3];
	}

	public Texture getMiddleCenter() {
		return myPieces[4];
	}

	public Texture getMiddleRight() {
		return myPieces[5];
	}

	public Texture getBottomLeft() {
		return myPieces[6];
	}

	public Texture getBottomCenter() {
		return myPieces[7];
	}

	public Texture getBottomRight() {
		return myPieces[8];
	}
}
