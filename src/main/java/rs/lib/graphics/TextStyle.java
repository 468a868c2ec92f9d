package rs.lib.graphics;

/**
 * How text is drawn: the font, its size (-1 for the font's own size) and the alignment of lines,
 * 0 left, 1 centre, 2 right.
 */
public class TextStyle {
    public String fontName;
    /**
     * Stays -1 until set, so the text uses the font's own size.
     */
    public float size = -1;
    public int alignment = 0;
}
