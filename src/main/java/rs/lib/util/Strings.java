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
}
