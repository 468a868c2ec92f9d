package rs.lib.util;

public class Strings {
	public static String format(String format, Object... args) {
		return args.length == 0 ? format : String.format(format, args);
	}

	/**
	 * Every line of the text one tab further in.
	 */
	public static String indent(String text) {
		return "\t" + text.replace("\n", "\n\t");
	}

	/**
	 * The number with at least two digits, as in resource and frame names: 7 gives "07".
	 */
	public static String formatNumber(int n) {
		return n < 10 && n >= 0 ? "0" + n : Integer.toString(n);
	}
}
