package yo.lib;

/**
 * Where the scene keeps its files.
 */
public class YoStageContext {
	/**
	 * Folder of downloaded landscape files in the application's cache, one subfolder per
	 * landscape.
	 */
	public static final String DOWNLOAD_DIR_NAME = "landscapes";

	/**
	 * Folder of the user's landscape files (.yla) on the external storage.
	 */
	public static String externalLandscapesDir = "landscapes";

	/**
	 * Folder of the app's own files on the external storage, such as camera photos.
	 */
	public static String appRootDir = "weather";

	/**
	 * Folder of landscape files in the application's own files, such as imported ones.
	 */
	public static String internalLandscapesDir = "landscapes";
}
