package rs.lib.gui;

import java.util.HashMap;

import rs.lib.AppUtils;
import rs.lib.event.EventDispatcher;
import rs.lib.locale.RsLocale;
import rs.lib.text.FontStyle;

/**
 * The style context of the controls on a stage (see Stage) with the scales they are sized by, the
 * theme that styles them and the key focus. A change of the style tells onChange, also known as
 * onStyleChange and schemeChange.
 */
public class Renderer extends Stage {
	/**
	 * Pixels per density-independent unit; the same value under the names the controls use.
	 */
	public float density = AppUtils.displayDensity;
	public float dpiScale = AppUtils.displayDensity;
	public float uiScale = AppUtils.uiScale;
	public float scale = AppUtils.displayDensity;

	public Theme theme;
	public final FontStyles fontStyles = new FontStyles();
	public final Strings strings = new Strings();

	public EventDispatcher onChange = new EventDispatcher();
	/**
	 * The same dispatcher under three names; a listener added through one is told through all of
	 * them.
	 */
	public EventDispatcher onStyleChange = onChange;
	public EventDispatcher schemeChange = onChange;

	private final FocusManager myFocusManager = new FocusManager();

	/**
	 * The style takes the values of the map; the change is told at invalidate().
	 */
	public void setStyle(HashMap<String, Object> map) {
		// Entries are merged in; names not in the map keep their values.
		myStyle.putAll(map);
	}

	/**
	 * Only tells the listeners; setStyle has already changed the style.
	 */
	public void invalidate() {
		onChange.dispatch(null);
	}

	public int getStyleColor(String name) {
		return getColor(name);
	}

	/**
	 * Same lookup as getStyleColor: -1 when the name is absent or its value is not an Integer.
	 */
	public int getInt(String name) {
		return getColor(name);
	}

	public float getStyleAlpha(String name) {
		return getAlpha(name);
	}

	/**
	 * Same lookup as getStyleAlpha: NaN when the name is absent or its value is not a Float.
	 */
	public float getFloat(String name) {
		return getAlpha(name);
	}

	public FocusManager getFocusManager() {
		return myFocusManager;
	}

	/**
	 * The theme's fonts of text in controls.
	 */
	public class FontStyles {
		/**
		 * Reads the current theme at each call, so there must be one.
		 */
		public FontStyle getNormalStyle() {
			return theme.getMediumFontStyle();
		}

		public FontStyle getSmallStyle() {
			return theme.getSmallFontStyle();
		}
	}

	/**
	 * Words the controls show, in the user's language.
	 */
	public static class Strings {
		public String getDetailsText() {
			return RsLocale.translate("Details");
		}
	}
}
