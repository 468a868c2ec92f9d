package yo.app.view.forecast;

import rs.lib.gui.Control;
import rs.lib.text.FontStyle;

/**
 * The icon of a forecast's weather with its text; the theme gives the font.
 */
public class ForecastIcon extends Control {
	/**
	 * Null until the theme assigns it.
	 */
	public FontStyle fontStyle;
}
