package yo.lib.stage.landscape.parts;

import rs.lib.graphics.DisplayObject;

import yo.lib.stage.landscape.LandscapePart;

/**
 * Smoke from a chimney of the land, at a point of the land in vector units and at a scale of its
 * own.
 */
public class HouseSmokePart extends LandscapePart {
	private final float myScale;
	private float myX;
	private float myY;

	public HouseSmokePart(float scale) {
		myScale = scale;
	}

	/**
	 * The location takes effect only at the next attach.
	 */
	public void setLocation(float x, float y) {
		myX = x;
		myY = y;
	}

	@Override
	protected void doAttach() {
		// Vector units are scaled to display units here. For example, x 100 at a vector scale of 2
		// gives 200, and the own scale is multiplied the same way.
		float vectorScale = getLandscape().getVectorScale();
		DisplayObject dob = getDob();
		dob.setX(myX * vectorScale);
		dob.setY(myY * vectorScale);
		dob.setScaleX(myScale * vectorScale);
		dob.setScaleY(myScale * vectorScale);
	}
}
