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
	 * The number with at least two digits, as frame and sound names number their files: 7 gives
	 * "07".
	 */
	public static String pad(int value) {
		return value < 10 && value >= 0 ? "0" + value : Integer.toString(value);
	}
}
