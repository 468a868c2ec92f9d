package rs.lib.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import rs.lib.Log2;

public class ObjectUtils {
	public static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * NaN when the text is not a number.
	 */
	public static float parseFloat(String s) {
		if (s == null) return Float.NaN;
		try {
			return Float.parseFloat(s);
		}
		catch (NumberFormatException e) {
			return Float.NaN;
		}
	}

	public static String stackTraceToString(Throwable e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/**
	 * The stack of the calling thread.
	 */
	public static String stackTrace() {
		return stackTraceToString(new Throwable("stack trace"));
	}

	/**
	 * For exceptions that are caught and survived: they are logged, not rethrown.
	 */
	public static void handleException(Exception e) {
		Log2.error(e);
	}

	public static String describe(Throwable e) {
		return e.getClass().getName() + ": " + e.getMessage() + "\n" + stackTraceToString(e);
	}

	public static boolean equals(Object a, Object b) {
		return equal(a, b);
	}

	/**
	 * One "at ..." line for each element.
	 */
	public static String formatStackTrace(StackTraceElement[] trace) {
		StringBuilder sb = new StringBuilder();
		for (StackTraceElement element : trace) {
			sb.append("\tat ").append(element).append('\n');
		}
		return sb.toString();
	}

	public static String getStackTrace(Throwable e) {
		return stackTraceToString(e);
	}

	/**
	 * A decoder sample size for the wanted reduction: the largest power of 2 not above it, and at
	 * least 1; 3 gives 2, 0 gives 1.
	 */
	public static int toSampleSize(int value) {
		if (value < 1) return 1;
		return Integer.highestOneBit(value);
	}

	/**
	 * Throws with the message when the value is null.
	 */
	public static void assertNotNull(Object value, String message) {
		if (value == null) throw new RuntimeException(message);
	}
}
