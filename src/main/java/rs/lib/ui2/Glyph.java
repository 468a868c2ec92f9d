package rs.lib.ui2;

import android.util.SparseIntArray;

import rs.lib.graphics.Texture;

/**
 * One character of a bitmap font: its texture, its offset from the pen, the advance to the next
 * character and the kerning after each previous character.
 */
public class Glyph {
    public Texture texture;
    public float x;
    public float y;
    public float advance;
    /**
     * Keyed by the previous character's code; a missing pair reads 0 through SparseIntArray.get.
     */
    public final SparseIntArray kerning = new SparseIntArray();
}
