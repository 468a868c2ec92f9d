package rs.lib.graphics;

/**
 * Matrix helpers for GL.
 */
public class GlMatrix {
    /**
     * Writes the 2x3 world transform {a, b, tx, c, d, ty} as a 4x4 matrix, row by row.
     */
    public static void convert(float[] transform, float[] result) {
        // tx and ty go to the fourth column (indices 3 and 7). The z row and the w row stay as
        // identity.
        result[0] = transform[0];
        result[1] = transform[1];
        result[2] = 0;
        result[3] = transform[2];
        result[4] = transform[3];
        result[5] = transform[4];
        result[6] = 0;
        result[7] = transform[5];
        result[8] = 0;
        result[9] = 0;
        result[10] = 1;
        result[11] = 0;
        result[12] = 0;
        result[13] = 0;
        result[14] = 0;
        result[15] = 1;
    }
}
