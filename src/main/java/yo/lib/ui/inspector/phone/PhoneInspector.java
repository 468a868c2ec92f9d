package yo.lib.ui.inspector.phone;

import rs.lib.text.FontStyle;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.ui.inspector.classic.ClassicInspector;

/**
 * The weather details of the moment shown on a phone; the theme gives its skin, fonts and colour,
 * with a font of its own for the wind.
 */
public class PhoneInspector extends ClassicInspector {
	/**
	 * Read by doInit through getWindFontStyle, so it must be set before init.
	 */
	public FontStyle windFontStyle;
	/**
	 * White by default, like the base class's colour.
	 */
	public int fontColor = 0xffffff;

	public PhoneInspector(MomentModel momentModel) {
		super(momentModel);
	}

	@Override
	protected FontStyle getWindFontStyle() {
		return windFontStyle;
	}

	@Override
	protected int getFontColor() {
		return fontColor;
	}
}
