package rs.lib.graphics;

/**
 * Changes a matrix {a, b, tx, c, d, ty} in place. Each change comes after those already in it: it
 * applies to the points the matrix has already moved.
 */
public class MatrixUtils {
    public static void reset(float[] m) {
        m[0] = 1;
        m[1] = 0;
        m[2] = 0;
        m[3] = 0;
        m[4] = 1;
        m[5] = 0;
    }

    public static void translate(float[] m, float dx, float dy) {
        // Only the translation changes, so the shift comes after the scale and rotation already in
        // the matrix.
        m[2] += dx;
        m[5] += dy;
    }

    public static void scale(float[] m, float sx, float sy) {
        // Each whole row is scaled, translation included. Example: tx 10 scaled by 2 becomes 20.
        m[0] *= sx;
        m[1] *= sx;
        m[2] *= sx;
        m[3] *= sy;
        m[4] *= sy;
        m[5] *= sy;
    }
}
