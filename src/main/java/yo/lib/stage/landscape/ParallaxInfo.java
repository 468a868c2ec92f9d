package yo.lib.stage.landscape;

import org.json.JSONObject;

import rs.lib.graphics.Point2;
import rs.lib.json.JsonUtil;

/**
 * How a photo landscape moves in depth, from the "parallax" object of its manifest: the quality
 * and focus of the displacement, its radius as a factor of 5% of the photo width on each axis,
 * and the speed of its own motion in rotations per second.
 */
public class ParallaxInfo {
	/**
	 * Rotations per second of a photo landscape's own parallax motion, when the manifest names
	 * none: one turn in 20 s.
	 */
	public static final float SPEED_RPS = 0.05f;

	private int myQuality = -1;
	private float myFocus = 0;
	private final Point2 myRadiusFactor = new Point2(1, 1);
	private float mySpeedRps = SPEED_RPS;

	public void readJson(JSONObject json) {
		// Each read resets quality, focus and speed to their defaults when the keys are missing.
		// The radius factors are not reset.
		myQuality = JsonUtil.getInt(json, "quality", -1);
		myFocus = JsonUtil.getFloat(json, "focus", 0);
		JSONObject radius = json.optJSONObject("radiusFactor");
		// Without radiusFactor the factors keep their current values, which are 1 on a new object.
		if (radius != null) {
			myRadiusFactor.x = JsonUtil.getFloat(radius, "x", 1);
			myRadiusFactor.y = JsonUtil.getFloat(radius, "y", 1);
		}
		mySpeedRps = JsonUtil.getFloat(json, "speedRps", SPEED_RPS);
	}

	/**
	 * -1 when the manifest sets none.
	 */
	public int getQuality() {
		return myQuality;
	}

	/**
	 * Where the photo stands still as it moves, 0 at the front to 1 at the back.
	 */
	public float getFocus() {
		return myFocus;
	}

	/**
	 * This is the live field, not a copy. For example, a factor of 2 makes a radius of 10% of the
	 * photo width.
	 */
	public Point2 getRadiusFactor() {
		return myRadiusFactor;
	}

	public float getSpeedRps() {
		return mySpeedRps;
	}
}
