package rs.lib;

/**
 * The view of a flat ground: a thing z away stands on the ground at screen y horizonY +
 * height * focalLength / z and is drawn at scale focalLength / z, so at z = focalLength it is drawn
 * at its own size, height below the horizon.
 */
public class Projector {
	public final float horizonY;
	public final float height;
	public final float focalLength;

	public Projector(float horizonY, float height, float focalLength) {
		this.horizonY = horizonY;
		this.height = height;
		this.focalLength = focalLength;
	}

	public float getScale(float z) {
		// z must be positive; z = 0 gives Infinity.
		return focalLength / z;
	}

	public float zToScreenY(float z) {
		// horizonY 100, height 50, focalLength 200, z 400: 100 + 50 * 200 / 400 = 125.
		return horizonY + height * focalLength / z;
	}

	public float screenYToZ(float y) {
		// The inverse of zToScreenY. y at the horizon gives Infinity, and y above it a negative z.
		return height * focalLength / (y - horizonY);
	}

	/**
	 * The depth of a point given, as a landscape's points are, by the screen y at which it meets
	 * the ground: the same as screenYToZ.
	 */
	public float projectZ(float groundY) {
		return screenYToZ(groundY);
	}
}
