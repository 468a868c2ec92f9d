package rs.lib.text;

import rs.lib.graphics.TextStyle;

/**
 * Another name of TextStyle, made from the font's name and size.
 */
public class FontStyle extends TextStyle {
	public FontStyle(String fontName, float size) {
		this.fontName = fontName;
		this.size = size;
	}
}
