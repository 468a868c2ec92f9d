package rs.lib.ui2;

import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.Point2;

/**
 * Projects points of a display object onto the stage, through the transforms of the object and
 * its ancestors.
 */
public class Projection {
    public static Point2 project(DisplayObject dob, Point2 point) {
        // Makes a new point, so the point passed in is left as it is.
        return project(dob, point, new Point2());
    }

    /**
     * The result goes into out, which may be point itself.
     */
    public static Point2 project(DisplayObject dob, Point2 point, Point2 out) {
        float x = point.x;
        float y = point.y;
        // Applies dob's transform first, then each ancestor's up to the root. x 5 in a child at x
        // 10, inside a parent at x 20 with scale 2, lands at 20 + 2 * (10 + 5) = 50.
        for (DisplayObject o = dob; o != null; o = o.parent) {
            // Scale and rotate about the pivot, then move to the place in the parent.
            float sx = (x - o.getPivotX()) * o.getScaleX();
            float sy = (y - o.getPivotY()) * o.getScaleY();
            // Rotation is in radians, as Math.cos takes it.
            float cos = (float) Math.cos(o.getRotation());
            float sin = (float) Math.sin(o.getRotation());
            x = o.getX() + cos * sx - sin * sy;
            y = o.getY() + sin * sx + cos * sy;
        }
        out.x = x;
        out.y = y;
        return out;
    }
}
