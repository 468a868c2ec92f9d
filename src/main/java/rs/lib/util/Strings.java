package rs.lib.util;

public class Strings {
	public static String format(String format, Object... args) {
		// Without args the text is returned as it is, so a lone "%" in it does not throw.
		return args.length == 0 ? format : String.format(format, args);
	}

	/**
	 * Every line of the text one tab further in.
	 */
	public static String indent(String text) {
		return "\t" + text.replace("\n", "\n\t");
	}

	/**
	 * The number with at least two digits, as frame and sound names number their files: 7 gives
	 * "07".
	 */
	public static String pad(int value) {
		// Negative numbers are not padded: -5 gives "-5".
		return value < 10 && value >= 0 ? "0" + value : Integer.toString(value);
	}

	/**
	 * True when the term holds Chinese, Japanese or Korean script, where one or two characters
	 * already make a word worth searching.
	 */
	public static boolean isShortTermAllowed(String term) {
		for (int i = 0; i < term.length(); ) {
			int c = term.codePointAt(i);
			Character.UnicodeScript script = Character.UnicodeScript.of(c);
			if (script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
					|| script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL) {
				return true;
			}
			// Steps by code point, so a character outside the BMP counts once.
			i += Character.charCount(c);
		}
		return false;
	}
}
