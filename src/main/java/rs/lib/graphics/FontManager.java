package rs.lib.graphics;

import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.HashMap;

import rs.lib.ui2.Glyph;

/**
 * The fonts of a stage, by name. A font is made on first use from the system font of that family
 * (the default font for no name): its glyphs are the Latin, Greek and Cyrillic letters measured at
 * the font's base size, BASE_SIZE px. The renderer draws nothing, so the glyphs have no texture.
 */
public class FontManager {
    /**
     * These are inclusive ranges: 560 plus 400 characters, 960 glyphs per font.
     */
    private static final char[][] RANGES = {{0x20, 0x24f}, {0x370, 0x4ff}};
    private static final float BASE_SIZE = 32;

    private final HashMap<String, FontData> myFonts = new HashMap<String, FontData>();

    public FontData getFont(String name) {
        // A null name is a key of its own and caches the default font.
        FontData font = myFonts.get(name);
        if (font == null) {
            font = createFont(name);
            myFonts.put(name, font);
        }
        return font;
    }

    private static FontData createFont(String name) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (name != null) paint.setTypeface(Typeface.create(name, Typeface.NORMAL));
        paint.setTextSize(BASE_SIZE);
        FontData font = new FontData();
        // Read back from the paint, so it is BASE_SIZE as the paint holds it.
        font.baseSize = paint.getTextSize();
        font.lineHeight = paint.getFontSpacing();
        for (char[] range : RANGES) {
            // The loop ends because each range end is below the largest char. An end of 0xffff
            // would never end with <=.
            for (char c = range[0]; c <= range[1]; c++) {
                Glyph glyph = new Glyph();
                glyph.advance = paint.measureText(String.valueOf(c));
                font.glyphs.put(c, glyph);
            }
        }
        return font;
    }
}
