package yo.host.model;

/**
 * How this build was made; Host sets both when the process starts.
 */
public class BuildConfig {
	public static boolean isRelease = true;
	public static HostModel.Store store = HostModel.Store.PLAY_STORE;
}
