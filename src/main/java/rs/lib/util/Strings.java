package rs.lib.util;

public class Strings {
	public static String format(String format, Object... args) {
		return args.length == 0 ? format : String.format(format, args);
	}
}
