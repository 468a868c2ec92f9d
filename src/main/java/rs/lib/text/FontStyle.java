package rs.lib.text;

/**
 * The style of text in a system font: the font's family and its size in pixels.
 */
public class FontStyle extends LabelStyle {
	public FontStyle(String fontName, int size) {
		this.fontName = fontName;
		this.size = size;
	}
}
