package yo.lib.ui.inspector.phone;

import rs.lib.graphics.DisplayObject;
import rs.lib.gui.Control;
import rs.lib.text.FontStyle;

/**
 * The weather details of the moment shown; the theme gives its skin, fonts and colour.
 */
public class PhoneInspector extends Control {
	public DisplayObject skin;
	public FontStyle fontStyle;
	public FontStyle smallFontStyle;
	public FontStyle temperatureFontStyle;
	public FontStyle windFontStyle;
	public int fontColor;
}
