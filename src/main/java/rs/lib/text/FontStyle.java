package rs.lib.text;

/**
 * Another name of TextStyle (as LabelStyle, the style of a control's text), made from the font's
 * name and size.
 */
public class FontStyle extends LabelStyle {
	public FontStyle(String fontName, float size) {
		// Only the font name and size are set here; everything else stays as LabelStyle makes it.
		this.fontName = fontName;
		this.size = size;
	}
}
