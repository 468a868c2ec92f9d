package rs.lib.ui;

import rs.lib.graphics.Point2;

/**
 * A touch point at a time, with the distance along the scroll axis and the time since the sample
 * before it.
 */
public class MotionSample {
	public final long time;
	public final Point2 point;
	public float dx;
	public long dt;

	/**
	 * dx and dt start at 0; only time and point are fixed.
	 */
	public MotionSample(long time, Point2 point) {
		this.time = time;
		this.point = point;
	}
}
