package rs.lib.ui2;

import java.util.ArrayList;

import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.DisplayObjectContainer;
import rs.lib.graphics.Image;
import rs.lib.graphics.Point2;
import rs.lib.graphics.Rectangle;

/**
 * Sizes of display objects and their points and lengths on the stage.
 */
public class DisplayUtil {
    /**
     * The point of dob's space on the stage, in place.
     */
    public static Point2 localToGlobal(DisplayObject dob, Point2 point) {
        // Overwrites point with the result.
        return Projection.project(dob, point, point);
    }

    /**
     * The point of dob's space on the stage, into out, which may be point itself.
     */
    public static Point2 localToGlobal(DisplayObject dob, Point2 point, Point2 out) {
        return Projection.project(dob, point, out);
    }

    public static Point2 localToGlobalInto(DisplayObject dob, Point2 point, Point2 out) {
        return Projection.project(dob, point, out);
    }

    /**
     * The stage point in dob's space, into out, which may be point itself.
     */
    public static Point2 globalToLocal(DisplayObject dob, Point2 point, Point2 out) {
        // Collects dob and its ancestors, then undoes their transforms from the root down.
        ArrayList<DisplayObject> chain = new ArrayList<DisplayObject>();
        for (DisplayObject o = dob; o != null; o = o.parent) {
            chain.add(o);
        }
        float x = point.x;
        float y = point.y;
        for (int i = chain.size() - 1; i >= 0; i--) {
            DisplayObject o = chain.get(i);
            // Inverse of Projection: move back, rotate by minus the angle, divide by the scale,
            // then add the pivot. At x 10 with scale 2, stage x 30 gives local 10. A zero scale
            // gives infinity or NaN.
            float dx = x - o.getX();
            float dy = y - o.getY();
            float cos = (float) Math.cos(o.getRotation());
            float sin = (float) Math.sin(o.getRotation());
            x = (cos * dx + sin * dy) / o.getScaleX() + o.getPivotX();
            y = (-sin * dx + cos * dy) / o.getScaleY() + o.getPivotY();
        }
        out.x = x;
        out.y = y;
        return out;
    }

    /**
     * A length in dob's space as long as it is on the stage.
     */
    public static float convertLength(DisplayObject dob, float length) {
        // Only scaleX is used and rotation is ignored. Scales 2 and 0.5 leave a length of 10 at
        // 10.
        for (DisplayObject o = dob; o != null; o = o.parent) {
            length *= Math.abs(o.getScaleX());
        }
        return length;
    }

    /**
     * Whether dob is container or lies under it.
     */
    public static boolean contains(DisplayObject container, DisplayObject dob) {
        // Walks up from dob, so the cost grows with dob's depth.
        for (DisplayObject o = dob; o != null; o = o.parent) {
            if (o == container) return true;
        }
        return false;
    }

    /**
     * Gives dob the size, as LayoutUtils.fitTo does.
     */
    public static void setSize(DisplayObject dob, float width, float height) {
        LayoutUtils.fitTo(dob, width, height);
    }

    /**
     * The height of what dob shows, in its own space.
     */
    public static float getHeight(DisplayObject dob) {
        return getBounds(dob, new Rectangle()).height;
    }

    /**
     * The size of what dob shows, in its own space, into out.
     */
    public static Point2 getSize(DisplayObject dob, Point2 out) {
        Rectangle bounds = getBounds(dob, new Rectangle());
        out.x = bounds.width;
        out.y = bounds.height;
        return out;
    }

    /**
     * The box around what dob and its descendants show, in dob's own space, into out; empty at
     * 0, 0 when they show nothing.
     */
    public static Rectangle getBounds(DisplayObject dob, Rectangle out) {
        // Starts inverted, so the first corner added sets all four edges.
        float[] box = new float[] {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        // Starts with the identity, so the bounds leave out dob's own transform.
        addBounds(dob, box, 1, 0, 0, 1, 0, 0);
        // Still inverted means nothing was added, so the result is the empty box at 0, 0.
        if (box[0] > box[2]) box = new float[4];
        out.x = box[0];
        out.y = box[1];
        out.width = box[2] - box[0];
        out.height = box[3] - box[1];
        return out;
    }

    /**
     * Grows box (left, top, right, bottom) by what dob shows, dob's space mapped by the matrix
     * (a, b, tx, c, d, ty).
     */
    private static void addBounds(DisplayObject dob, float[] box, float a, float b, float c, float d, float tx, float ty) {
        // An invisible object hides its whole subtree.
        if (!dob.isVisible()) return;
        float w = dob.getWidth();
        float h = dob.getHeight();
        // A zero or negative size adds nothing, but the children are still visited.
        if (w > 0 && h > 0) {
            float[] xs = {0, w, 0, w};
            float[] ys = {0, 0, h, h};
            // All four corners are mapped, so a rotated object's box covers the turned rectangle.
            for (int i = 0; i < 4; i++) {
                float x = a * xs[i] + b * ys[i] + tx;
                float y = c * xs[i] + d * ys[i] + ty;
                box[0] = Math.min(box[0], x);
                box[1] = Math.min(box[1], y);
                box[2] = Math.max(box[2], x);
                box[3] = Math.max(box[3], y);
            }
        }
        if (!(dob instanceof DisplayObjectContainer)) return;
        ArrayList<DisplayObject> children = ((DisplayObjectContainer) dob).children;
        for (int i = 0; i < children.size(); i++) {
            DisplayObject o = children.get(i);
            float cos = (float) Math.cos(o.getRotation());
            float sin = (float) Math.sin(o.getRotation());
            // The child's matrix: scale and rotate about its pivot, then move to its place.
            float ca = cos * o.getScaleX();
            float cb = -sin * o.getScaleY();
            float cc = sin * o.getScaleX();
            float cd = cos * o.getScaleY();
            float ctx = o.getX() - (ca * o.getPivotX() + cb * o.getPivotY());
            float cty = o.getY() - (cc * o.getPivotX() + cd * o.getPivotY());
            // Parent matrix times child matrix, so a child's points go through its own transform
            // first. A child at x 5 under a parent scale of 2 lands at 10.
            addBounds(o, box, a * ca + b * cc, a * cb + b * cd, c * ca + d * cc, c * cb + d * cd, a * ctx + b * cty + tx, c * ctx + d * cty + ty);
        }
    }

    /**
     * The stage point in dob's space, in place.
     */
    public static Point2 globalToLocal(DisplayObject dob, Point2 point) {
        return globalToLocal(dob, point, point);
    }

    /**
     * The width of what dob shows, in its own space.
     */
    public static float getWidth(DisplayObject dob) {
        return getBounds(dob, new Rectangle()).width;
    }

    /**
     * Makes dob show width wide in its parent: a sprite is stretched, another object scaled.
     */
    public static void setWidth(DisplayObject dob, float width) {
        if (dob instanceof Image) {
            ((Image) dob).setWidth(width);
            return;
        }
        // Bounds leave out dob's own scale, so the scale is set rather than multiplied: an own
        // width of 50 and a width of 100 give scaleX 2.
        float own = getWidth(dob);
        // An object with zero width cannot be scaled to a width, so it is left as it is.
        if (own > 0) dob.setScaleX(width / own);
    }

    /**
     * Makes dob show height high in its parent, as setWidth does.
     */
    public static void setHeight(DisplayObject dob, float height) {
        if (dob instanceof Image) {
            ((Image) dob).setHeight(height);
            return;
        }
        float own = getBounds(dob, new Rectangle()).height;
        // An object with zero height is left as it is.
        if (own > 0) dob.setScaleY(height / own);
    }
}
