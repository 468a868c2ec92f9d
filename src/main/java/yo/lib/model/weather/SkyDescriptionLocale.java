package yo.lib.model.weather;

import rs.lib.locale.RsLocale;

/**
 * Sky description codes are English phrases, e.g. "Partly cloudy" or "Thunderstorm", that are
 * also keys of the locale tables.
 */
public class SkyDescriptionLocale {
	/**
	 * The code in the current language; a code without a translation comes back as it is, and
	 * null stays null.
	 */
	public static String get(String code) {
		// Null is returned before the lookup, so translate() only ever gets a real code.
		if (code == null) return null;
		return RsLocale.translate(code);
	}
}
