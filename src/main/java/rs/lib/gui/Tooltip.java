package rs.lib.gui;

import rs.lib.graphics.TextField;
import rs.lib.graphics.TextStyle;

/**
 * A note shown by a control, with a pointer toward it; the theme gives its pointer and font.
 */
public class Tooltip extends Control {
	private final TextField myText = new TextField(new TextStyle());
	private TooltipPointer myPointer;

	public Tooltip() {
		addChild(myText);
	}

	public void setPointer(TooltipPointer value) {
		if (myPointer != null) removeChild(myPointer);
		myPointer = value;
		if (value != null) addChild(value);
		invalidate();
	}

	public void setFontStyle(TextStyle value) {
		myText.setFontStyle(value);
		invalidate();
	}
}
