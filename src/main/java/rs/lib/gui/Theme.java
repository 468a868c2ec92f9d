package rs.lib.gui;

import java.util.HashMap;

import rs.lib.text.FontStyle;

/**
 * Styles controls: a styler is registered for a control class, and for a class and a control
 * name; a control is styled by the one for its class and name, else by the one for its class.
 */
public abstract class Theme {
	protected FontStyle smallFontStyle;
	protected FontStyle mediumFontStyle;
	protected FontStyle lightFontStyle;
	protected FontStyle ampmFontStyle;
	protected FontStyle timeFontStyle;
	protected FontStyle temperatureFontStyle;

	private final HashMap<String, Styler> myStylers = new HashMap<String, Styler>();
	private boolean myIsInitialised = false;

	public static abstract class Styler {
		public abstract void apply(Control target);
	}

	/**
	 * A later styler for the same class replaces the earlier one.
	 */
	public void register(Styler styler, Class<? extends Control> type) {
		register(styler, type, null);
	}

	public void register(Styler styler, Class<? extends Control> type, String name) {
		myStylers.put(key(type, name), styler);
	}

	/**
	 * The theme is initialised before it styles its first control.
	 */
	public void apply(Control control) {
		if (!myIsInitialised) {
			myIsInitialised = true;
			doInit();
		}
		Styler styler = control.name == null ? null : myStylers.get(key(control.getClass(), control.name));
		if (styler == null) styler = myStylers.get(key(control.getClass(), null));
		if (styler != null) styler.apply(control);
	}

	private static String key(Class<?> type, String name) {
		return name == null ? type.getName() : type.getName() + "#" + name;
	}

	public FontStyle getSmallFontStyle() {
		return smallFontStyle;
	}

	public FontStyle getMediumFontStyle() {
		return mediumFontStyle;
	}

	protected abstract void doInit();
}
