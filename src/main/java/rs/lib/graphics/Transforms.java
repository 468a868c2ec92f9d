package rs.lib.graphics;

/**
 * Matrices that place a display object in its parent, {a, b, tx, c, d, ty} as DisplayObject keeps
 * them; see MatrixUtils.
 */
public class Transforms {
    public static float[] identity() {
        // The matrix that leaves points where they are: a and d are 1, with no offset.
        return new float[] {1, 0, 0, 0, 1, 0};
    }
}
