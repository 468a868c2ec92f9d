package rs.lib.graphics;

import java.util.HashMap;

/**
 * The bitmap fonts of a stage, by name.
 */
public class FontManager {
    private final HashMap<String, FontData> myFonts = new HashMap<String, FontData>();

    /**
     * Null when no font has that name.
     */
    public FontData getFont(String name) {
        return myFonts.get(name);
    }
}
