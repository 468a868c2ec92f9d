package yo.lib.ui.inspector.classic;

import rs.lib.graphics.DisplayObject;
import rs.lib.gui.Control;
import rs.lib.text.FontStyle;

/**
 * The weather details of the moment shown; the theme gives its skin, fonts and colour.
 */
public class ClassicInspector extends Control {
	public DisplayObject skin;
	public FontStyle fontStyle;
	public FontStyle smallFontStyle;
	public FontStyle temperatureFontStyle;
}
