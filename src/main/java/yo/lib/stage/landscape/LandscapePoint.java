package yo.lib.stage.landscape;

/**
 * A place in a landscape's picture, in its vector units: x across, y the height above the ground
 * (NaN on the ground) and z the picture's y at which the place meets the ground, which a
 * projector turns into depth.
 */
public class LandscapePoint {
	public float x;
	/**
	 * NaN marks a place on the ground itself, which is not the same as a height of zero.
	 */
	public float y;
	public float z;

	public LandscapePoint(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
