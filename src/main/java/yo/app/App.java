package yo.app;

/**
 * App-wide switches of the main screen.
 */
public class App {
	/**
	 * Debug information on the main screen; Host turns it on in verbose builds.
	 */
	public static boolean debugMode = false;
}
