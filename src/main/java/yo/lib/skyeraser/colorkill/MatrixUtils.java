package yo.lib.skyeraser.colorkill;

import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * Matrices for drawing turned photos.
 */
public class MatrixUtils {
    /**
     * Sets the matrix to turn a width x height picture by rotation degrees about its origin and
     * shift it back to the positive quarter, so the turned picture starts at 0, 0: 90 degrees
     * moves it right by height.
     */
    public static void setRotation(Matrix matrix, int rotation, int width, int height) {
        // Rotating about the origin moves most of the picture into negative coordinates, so the
        // bounds are mapped to find how far to shift it back.
        matrix.setRotate(rotation);
        RectF bounds = new RectF(0, 0, width, height);
        matrix.mapRect(bounds);
        // For 90 degrees the bounds become left -height, top 0, so the shift is +height across and
        // 0 down.
        matrix.postTranslate(-bounds.left, -bounds.top);
    }
}
