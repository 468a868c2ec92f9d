package rs.lib.graphics;

import android.util.SparseArray;

import rs.lib.ui2.Glyph;

/**
 * A bitmap font: its glyphs by character, drawn at baseSize, with lines lineHeight apart.
 */
public class FontData {
    /**
     * Keyed by character code. A character without an entry has no glyph.
     */
    public final SparseArray<Glyph> glyphs = new SparseArray<Glyph>();
    public float baseSize;
    public float lineHeight;
}
