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
}
