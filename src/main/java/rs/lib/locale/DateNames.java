/*
 * Lazily builds and caches localized month and weekday names by passing fixed English names
 * through RsLocale.translate. The long lists are built first and the short forms are derived from
 * them, so each short getter calls its long getter before it reads its own cache. All getters and
 * clearCache are synchronized on the class. clearCache drops every list so that the next call
 * rebuilds them from the translations that are current at that moment.
 */
package rs.lib.locale;

import java.util.ArrayList;
import java.util.List;

import rs.lib.Log2;

public class DateNames {
	public static List<String> shortWeekdayNames;
	public static String wedShortName = "Wed";
	public static List<String> longWeekdayNames;
	public static String wedLongName = "Wednesday";
	public static List<String> veryShortWeekdayNames;
	private static List<String> shortMonthNames;
	private static String mayName = "May";
	private static List<String> longMonthNames;
	private static String decemberName = "December";
	private static String[] weekdayNamesEn = { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday",
			"Saturday" };
	private static String[] monthNamesEn = { "January", "February", "March", "April", "May", "June", "July", "August",
			"September", "October", "November", "December" };
	private static String[] weekdayAbbrevEn = { "Su", "Mo", "Tu", "We", "Th", "Fr", "Sa" };

	/**
	 * Twelve names in January to December order are built once; later calls return the same cached
	 * list.
	 */
	public static synchronized List<String> getLongMonthNames() {
		if (longMonthNames != null) return longMonthNames;
		longMonthNames = new ArrayList<String>();
		int n = monthNamesEn.length;
		for (int i = 0; i < n; i++) {
			String name = RsLocale.translate(monthNamesEn[i]);
			longMonthNames.add(name);
		}

		return longMonthNames;
	}

	/**
	 * Cuts each long month name to its first three characters: "September" becomes "Sep", while a
	 * name of three or fewer characters, such as "May", is kept whole.
	 */
	public static synchronized List<String> getShortMonthNames() {
		List<String> longNames = getLongMonthNames();
		if (shortMonthNames != null) return shortMonthNames;
		shortMonthNames = new ArrayList<String>();
		for (String longName : longNames) {
			String shortName = longName;
			if (shortName.length() > 3) shortName = shortName.substring(0, 3);
			shortMonthNames.add(shortName);
		}

		if (shortMonthNames.size() == 0)
			throw new RuntimeException("ourShortMonthNames.size() is 0, ourLongMonthNames.size()="
					+ longNames.size() + ", locale=" + RsLocale.getLanguage());

		return shortMonthNames;
	}

	public static synchronized List<String> getLongWeekdayNames() {
		if (longWeekdayNames != null) return longWeekdayNames;
		longWeekdayNames = new ArrayList<String>();
		int n = weekdayNamesEn.length;
		for (int i = 0; i < n; i++) {
			String name = RsLocale.translate(weekdayNamesEn[i]);
			longWeekdayNames.add(name);
		}
		return longWeekdayNames;
	}

	/**
	 * Each long weekday name is cut to three characters without a length check, so a translated
	 * name shorter than three characters throws StringIndexOutOfBoundsException. The order runs
	 * from Sunday to Saturday.
	 */
	public static synchronized List<String> getShortWeekdayNames() {
		// Called for its side effect, because the loop below reads longWeekdayNames directly.
		getLongWeekdayNames();
		if (shortWeekdayNames != null) return shortWeekdayNames;
		shortWeekdayNames = new ArrayList<String>();
		for (String longName : longWeekdayNames) {
			String shortName = longName.substring(0, 3);
			shortWeekdayNames.add(shortName);
		}

		return shortWeekdayNames;
	}

	/**
	 * In debug builds this throws if RsLocale.setLocale has not run yet. Each two-letter English
	 * abbreviation is translated on its own rather than cut from the long names.
	 */
	public static synchronized List<String> getVeryShortWeekdayNames() {
		if (Log2.isDebug && !RsLocale.isLocaleSet()) throw new RuntimeException("RsLocale is not set");
		getShortWeekdayNames();
		if (veryShortWeekdayNames != null) return veryShortWeekdayNames;
		veryShortWeekdayNames = new ArrayList<String>();
		int i, n = weekdayAbbrevEn.length;
		for (i = 0; i < n; i++) {
			String name = RsLocale.translate(weekdayAbbrevEn[i]);
			veryShortWeekdayNames.add(name);
		}

		for (i = 0; i < shortWeekdayNames.size(); i++) {
			String shortName = shortWeekdayNames.get(i);
			if (veryShortWeekdayNames.get(i) == null) {
				shortName = shortName.substring(0, 2);
				veryShortWeekdayNames.set(i, shortName);
			}
		}

		return veryShortWeekdayNames;
	}

	public static synchronized void clearCache() {
		shortWeekdayNames = null;
		shortMonthNames = null;
		longWeekdayNames = null;
		longMonthNames = null;
		veryShortWeekdayNames = null;
	}
}
