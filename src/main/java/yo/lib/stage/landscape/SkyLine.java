package yo.lib.stage.landscape;

import rs.lib.graphics.Point2;

/**
 * The outline of a landscape against the sky.
 */
public interface SkyLine {
	/**
	 * Whether the land covers the point, in sky line coordinates.
	 */
	boolean isCovered(Point2 point);
}
