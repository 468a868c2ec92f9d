package rs.lib;

import android.opengl.GLES20;
import android.util.Log;

import java.util.ArrayDeque;
import java.util.Map;

import rs.lib.event.EventDispatcher;
import rs.lib.event.EventMessage;
import rs.lib.util.ObjectUtils;

/**
 * The app's log: lines go to android.util.Log under the tag "yo" and the last ones are kept for
 * getLogText() and dump().
 */
public class Log2 {
	private static final String TAG = "yo";
	/**
	 * The cap of kept lines; the oldest goes first.
	 */
	private static final int MAX_LINES = 200;
	/**
	 * ArrayDeque is not thread-safe, so every use locks on the deque itself.
	 */
	private static final ArrayDeque<String> ourLines = new ArrayDeque<String>();

	public static boolean debugEnabled = false;
	public static boolean isDebug = false;
	public static boolean traceEnabled = false;
	public static boolean debug = false;
	public static boolean verbose = false;
	public static boolean developerMode = false;
	public static float timeScale = 1;
	public static int activeDownloads = 0;
	public static int totalDownloads = 0;

	public static void log(String message) {
		Log.i(TAG, message);
		keep("I " + message);
	}

	public static void log(String tag, String format, Object... args) {
		// String.format throws IllegalFormatException when the format and args do not match. It
		// uses the default locale.
		log(tag + ": " + String.format(format, args));
	}

	public static void trace(String message) {
		Log.v(TAG, message);
		keep("V " + message);
	}

	/**
	 * Logged in debug builds only.
	 */
	public static void debug(String message) {
		// Only the debug flag is read here; debugEnabled and isDebug have no effect on it.
		if (debug) log(message);
	}

	public static void warning(String message) {
		Log.w(TAG, message);
		keep("W " + message);
	}

	public static void error(String message) {
		Log.e(TAG, message);
		keep("E " + message);
	}

	public static void error(Throwable e) {
		// The whole stack trace goes in as one kept entry.
		error(ObjectUtils.stackTraceToString(e));
	}

	public static void logError(String message) {
		error(message);
	}

	public static void logWarning(String message) {
		warning(message);
	}

	public static void logException(Exception e) {
		error(e);
	}

	public static void severe(String message) {
		// Goes out as an error line, marked by the prefix.
		error("SEVERE " + message);
	}

	public static void severeWithDetails(String message, String details) {
		severe(message + "\n" + details);
	}

	/**
	 * One "key=value" line for each entry; "" for null or empty.
	 */
	public static String formatMap(Map<String, String> map) {
		if (map == null) return "";
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : map.entrySet()) {
			sb.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
		}
		return sb.toString();
	}

	public static String getLogText() {
		StringBuilder sb = new StringBuilder();
		synchronized (ourLines) {
			for (String line : ourLines) {
				sb.append(line).append('\n');
			}
		}
		return sb.toString();
	}

	public static String dump() {
		// The counters are read without a lock.
		return "activeDownloads=" + activeDownloads + ", totalDownloads=" + totalDownloads + "\n" + getLogText();
	}

	private static void keep(String line) {
		synchronized (ourLines) {
			ourLines.addLast(line);
			if (ourLines.size() > MAX_LINES) {
				// At most one line over the cap at a time, so removing one is enough.
				ourLines.removeFirst();
			}
		}
		// Dispatched outside the lock, on the logging thread. A listener that logs starts one more
		// dispatch.
		ourDispatcher.dispatch(new EventMessage("log", line));
	}

	public static void info(String message) {
		log(message);
	}

	public static void d(String tag, String format, Object... args) {
		log(tag, format, args);
	}

	public static void e(String message) {
		error(message);
	}

	public static void w(String message) {
		warning(message);
	}

	public static void warn(String message) {
		warning(message);
	}

	public static void error(String message, String details) {
		error(message + "\n" + details);
	}

	public static void reportError(String message, String details) {
		severeWithDetails(message, details);
	}

	public static String getText() {
		return getLogText();
	}

	/**
	 * Logs an error when the last GL call left one.
	 */
	public static void checkGl(String operation) {
		// glGetError returns and clears only one error flag, so earlier errors may still be
		// pending. Call it on the thread that holds the GL context.
		int error = GLES20.glGetError();
		if (error != GLES20.GL_NO_ERROR) {
			error("GL error " + error + " after " + operation);
		}
	}

	/**
	 * A beta build: duplicate work that a release tolerates is reported.
	 */
	public static boolean isBeta = false;

	/**
	 * Texture loads under way, counted up when one starts and down when it ends.
	 */
	public static int loadingTaskCount = 0;
	/**
	 * Keep the scene's timed spawns, or its planes' flights, from being scheduled.
	 */
	public static boolean suppressTimers = false;
	public static boolean suppressFlights = false;

	/**
	 * Worker threads started by tasks, in all and still running; they go into error reports.
	 */
	public static long totalThreadCount = 0;
	public static long runningThreadCount = 0;

	/**
	 * Debug switches: the hours a drag across the screen scrolls (NaN for the app's own), the
	 * clock stopped, locale changes followed by the controls, timings logged.
	 */
	public static float debugScrollHours = Float.NaN;
	public static boolean freezeClock = false;
	public static boolean localeTracking = false;
	public static boolean profile = false;
	/**
	 * A developer's or a test's build.
	 */
	public static boolean isDevMode = false;
	public static boolean isTestMode = false;
	/**
	 * Failures that are only logged in a normal build are thrown.
	 */
	public static boolean strict = false;
	/**
	 * A run without the optional info over the scene (such as the precipitation chance).
	 */
	public static boolean disabled = false;
	/**
	 * Running on Android, as against the desktop build of the library.
	 */
	public static boolean isAndroid = true;

	/**
	 * Panels over the scene stay see-through even where the UI is made opaque (AppUtils.opaqueUi).
	 */
	public static boolean translucentUi = false;

	public static boolean traceRendering = false;
	public static boolean traceTextures = false;
	public static boolean traceTasks = false;
	public static boolean traceLocation = false;
	public static boolean traceWeather = false;
	public static boolean traceNetwork = false;
	public static boolean traceWidgets = false;
	/**
	 * No weather is loaded or shown.
	 */
	public static boolean weatherDisabled = false;
	/**
	 * Weather is not updated in the background.
	 */
	public static boolean weatherUpdatesDisabled = false;

	/**
	 * Initialized with the class, before any method can reach keep().
	 */
	private static final EventDispatcher ourDispatcher = new EventDispatcher();

	public static void warning(String message, String details) {
		warning(message + "\n" + details);
	}

	public static void severe(String message, String details) {
		severeWithDetails(message, details);
	}

	public static void logf(String tag, String format, Object... args) {
		log(tag, format, args);
	}

	/**
	 * Tells its listeners each line kept, as an EventMessage with the line as data.
	 */
	public static EventDispatcher getDispatcher() {
		return ourDispatcher;
	}
}
