package rs.lib.ui2;

import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.Sprite;

/**
 * Sizing helpers for display objects.
 */
public class LayoutUtils {
    /**
     * Gives a box, a sizeable image or a sprite the size width by height; other objects keep
     * theirs.
     */
    public static void fitTo(DisplayObject object, float width, float height) {
        // Box is tested first, so an object that is also a SizeableImage or a Sprite gets setSize.
        if (object instanceof Box) {
            ((Box) object).setSize(width, height);
        } else if (object instanceof SizeableImage) {
            ((SizeableImage) object).setSizeAndLayout(width, height);
        } else if (object instanceof Sprite) {
            ((Sprite) object).setWidth(width);
            ((Sprite) object).setHeight(height);
        }
    }

    /**
     * The x at which an object flipped horizontally (negative scaleX) covers the place it covers
     * unflipped at x 0.
     */
    public static float mirroredX(DisplayObject object) {
        // Width times the absolute scale: width 40 at scaleX -2 gives 80, and a flipped object at
        // x 80 covers 0 to 80.
        return object.getWidth() * Math.abs(object.getScaleX());
    }
}
