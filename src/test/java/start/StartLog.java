package start;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.BeforeClass;

import yo.host.HostBoot;

/**
 * What the starts share: the server stand-in, started first, and their printout, each line with
 * the seconds since the start began.
 */
public abstract class StartLog {
	/**
	 * The last text printed under each name.
	 */
	private final Map<String, String> myShown = new LinkedHashMap<>();
	protected long myStartTime;

	@BeforeClass
	public static void startServer() throws Exception {
		HostBoot.startServer();
	}

	/**
	 * Prints the text unless it is the one printed last under that name.
	 */
	protected void show(String what, String text) {
		// Null text, or text unchanged since the last print under that name, prints nothing.
		if (text == null || text.equals(myShown.get(what))) return;
		myShown.put(what, text);
		print(what, text);
	}

	protected void print(String what, String text) {
		// Seconds since myStartTime, with one decimal, padded to width 5.
		System.out.printf("[%5.1f s] %s: %s%n", (System.currentTimeMillis() - myStartTime) / 1000f, what, text);
		System.out.flush();
	}
}
