/*
 * Keeps process-wide locale state: the current language, one translation table per language loaded
 * from JSON assets, and right-to-left flags. Lookups go through findTranslation, which tries the
 * current language's table and then the "en" table; translate and format build on it. setLocale
 * updates the language and flags and then notifies changeNotifier listeners, and loadLocale or
 * addTranslations must have stored a table under the same string for lookups to find it. None of
 * this static state is synchronized.
 */
package rs.lib.locale;

import androidx.annotation.WorkerThread;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Log2;
import rs.lib.event.EventDispatcher;
import rs.lib.json.JsonUtil;
import rs.lib.util.ObjectUtils;

public class RsLocale {
	public static boolean rtl;
	public static boolean rtlLanguage;
	private static String defaultLocale = "en_US";
	private static String currentLanguage = "en";
	private static boolean localeSet;
	public static EventDispatcher changeNotifier = new EventDispatcher();
	/**
	 * Keyed by the exact string passed to addTranslations, so the argument to setLocale must match
	 * it for lookups to hit.
	 */
	private static HashMap<String, Map<String, String>> translations = new HashMap<String, Map<String, String>>();

	/**
	 * Falls back to name itself, so a non-empty key never yields an empty result.
	 */
	public static String translate(String name) {
		String v = findTranslation(name);
		if (!TextUtils.isEmpty(v)) return v;
		return name;
	}

	/**
	 * An empty or missing translation in the current table falls through to "en"; the result can
	 * still be null or empty.
	 */
	public static String findTranslation(String name) {
		Map<String, String> table = translations.get(currentLanguage);
		String v = table != null ? table.get(name) : null;
		if (TextUtils.isEmpty(v)) {
			table = translations.get("en");
			if (table != null) {
				v = table.get(name);
			}
		}
		return v;
	}

	/**
	 * Replaces "{n}" in the translated pattern with arguments[n], scanning one character at a
	 * time: "{0} of {1}" with "3" and "5" gives "3 of 5". An index outside arguments is logged and
	 * produces no output. A "{" followed by a non-digit is dropped and the rest is copied
	 * literally, so "{a}" becomes "a}".
	 */
	public static String format(String name, String... arguments) {
		String pattern = translate(name);
		int n = pattern.length();
		String result = "";
		int i;
		String currentToken = "";
		boolean inBraces = false;

		for (i = 0; i < n; i++) {
			String s = pattern.substring(i, i + 1);
			int k = -1;
			try {
				k = Integer.parseInt(s);
			}
			catch (NumberFormatException e) {
			}
			if (inBraces) {
				if (k != -1) {
					currentToken += k;
					continue;
				}
				else if ("}".equals(s)) {
					int v = -1;
					try {
						v = Integer.parseInt(currentToken);
					}
					catch (NumberFormatException e) {
					}
					// v + 1 > arguments.length is the same test as v >= arguments.length; v stays
					// -1 for an empty token such as "{}".
					if (v < 0 || v + 1 > arguments.length) {
						Log2.error("Unexpected index value, index=" + v + ", arguments.length=" + arguments.length
								+ ", key=" + name);
					}
					else {
						result += arguments[v];
						inBraces = false;
						currentToken = "";
						continue;
					}
					inBraces = false;
					continue;
				}
			}
			if ("{".equals(s)) {
				inBraces = true;
				continue;
			}

			result += s;
			inBraces = false;
		}

		return result;
	}

	/**
	 * The full locale string becomes the lookup key, and RTL is derived from its language code:
	 * "ar-EG" or "fa" sets rtl, but "ar_EG" does not, because getLanguageCode only splits on a
	 * hyphen. Listeners are notified last so they read the new values.
	 */
	public static void setLocale(String locale) {
		Log2.log("RSLocale", "setLocale: %s", locale);
		currentLanguage = locale;
		localeSet = true;
		String lang = getLanguageCode(locale);
		rtlLanguage = ObjectUtils.equal(lang, "ar") || ObjectUtils.equal(lang, "fa");
		rtl = rtlLanguage;
		changeNotifier.dispatch(null);
	}

	/**
	 * Loads translations for <code>locale</code> from the JSON asset at <code>path</code>.
	 */
	@WorkerThread
	public static void loadLocale(String path, String locale) {
		// Reading the asset is blocking I/O. Any failure is logged and leaves the existing tables
		// untouched, while success replaces the whole table for locale.
		JSONObject json = null;
		try {
			json = JsonUtil.readFromAsset(path);
		}
		catch (IOException e) {
			e.printStackTrace();
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		if (json == null) {
			Log2.error("locale was not found, path=" + path);
			return;
		}
		try {
			addTranslations(locale, json);
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static String getLanguage() {
		return currentLanguage;
	}

	public static void setDefaultLocale(String locale) {
		defaultLocale = locale;
	}

	public static String getDefaultLocale() {
		return defaultLocale;
	}

	/**
	 * Only a hyphen at index 2 splits the string: "en-US" gives "en", but "en_US" and "fil-PH" are
	 * returned unchanged. null and "" pass through as they are.
	 */
	public static String getLanguageCode(String locale) {
		if (locale == null || locale.equals("")) return locale;
		int i = locale.indexOf("-");
		if (i == 2) return locale.substring(0, 2);
		return locale;
	}

	/**
	 * Replaces any table already stored for language instead of merging into it.
	 */
	public static void addTranslations(String language, JSONObject json) throws JSONException {
		Map<String, String> table = parseTranslations(json);
		translations.put(language, table);
	}

	/**
	 * Keeps only string values; numbers, nested objects and arrays are skipped.
	 */
	private static Map<String, String> parseTranslations(JSONObject json) throws JSONException {
		HashMap<String, String> map = new HashMap<String, String>();
		Iterator<String> it = json.keys();
		while (it.hasNext()) {
			String key = it.next();
			Object o = json.get(key);
			if (!(o instanceof String)) continue;
			map.put(key, (String)o);
		}

		return map;
	}

	/**
	 * Compares the default locale exactly: "en-US" matches, while "en_US" or "en-us" does not.
	 */
	public static boolean isEnUs() {
		return "en-US".equals(getDefaultLocale());
	}

	public static boolean isEnGb() {
		String localeName = getDefaultLocale();
		return "en-UK".equals(localeName) || "en-GB".equals(localeName);
	}

	/**
	 * The language code is lowercased with the device's default locale before the comparison, so
	 * "RU-ru" still gives "ru".
	 */
	public static boolean isRuOrUk() {
		String lang = getLanguageCode(getDefaultLocale());
		if (lang == null) return false;
		lang = lang.toLowerCase(Locale.getDefault());
		if ("ru".equals(lang) || "uk".equals(lang)) return true;
		return false;
	}

	public static boolean isFinnish() {
		String lang = getLanguageCode(getDefaultLocale());
		if (lang == null) return false;
		lang = lang.toLowerCase(Locale.getDefault());
		return "fi".equals(lang);
	}

	public static boolean isLocaleSet() {
		return localeSet;
	}

	/**
	 * For an English current language this returns "Done" directly. Otherwise it uses the
	 * translation of "Done" when one exists, and falls back to translating "Finish" when translate
	 * hands "Done" back unchanged.
	 */
	public static String getDoneLabel() {
		if ("en".equals(RsLocale.getLanguageCode(RsLocale.currentLanguage))) return "Done";
		String s = RsLocale.translate("Done");
		if (!ObjectUtils.equal(s, "Done")) return s;
		return RsLocale.translate("Finish");
	}
}
