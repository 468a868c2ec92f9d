package rs.lib.text;

import rs.lib.graphics.TextField;
import rs.lib.graphics.TextStyle;

/**
 * Another name of TextField, for the text of a control; its measured size is the text's size.
 * Without a style it is in the default font at the font's own size.
 */
public class Label extends TextField {
	public Label(TextStyle style) {
		super(style != null ? style : new LabelStyle());
	}

	public float getMeasuredWidth() {
		return getTextWidth();
	}

	public float getMeasuredHeight() {
		return getTextHeight();
	}

	@Override
	public float getWidth() {
		return getTextWidth();
	}

	@Override
	public float getHeight() {
		return getTextHeight();
	}
}
