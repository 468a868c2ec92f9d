package rs.lib.text;

import rs.lib.graphics.TextField;

/**
 * Another name of TextField, for a label of the time bar.
 */
public class TextLabel extends TextField {
	/**
	 * Takes only a FontStyle, the style made from a font name and a size.
	 */
	public TextLabel(FontStyle style) {
		super(style);
	}
}
