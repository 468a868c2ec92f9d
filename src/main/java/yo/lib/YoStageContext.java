package yo.lib;

import rs.lib.graphics.Stage;
import rs.lib.resource.ResourceManager;
import rs.lib.resource.Resources;
import rs.lib.texture.TextureAtlas;
import rs.lib.texture.TextureAtlasLoadTask;

/**
 * Where the scene keeps its files, and the pictures of the controls over it: the UI atlas
 * (assets ui/ui) and its pictures by name, also known as the resources and the assets.
 */
public class YoStageContext {
	/**
	 * The UI atlas in the assets.
	 */
	public static final String UI_ATLAS_PATH = "ui/ui";

	/**
	 * One context for the process. getInstance returns null until init.
	 */
	private static YoStageContext ourInstance;

	public final TextureAtlas uiAtlas;
	public final ResourceManager resourceManager;
	public final Resources resources;
	public final Resources assets;

	/**
	 * The context of the controls drawn by the renderer, which makes their textures.
	 */
	public static YoStageContext init(Stage renderer) {
		// Calling init again replaces the earlier instance for every later getInstance.
		ourInstance = new YoStageContext(renderer);
		return ourInstance;
	}

	public static YoStageContext getInstance() {
		return ourInstance;
	}

	private YoStageContext(Stage renderer) {
		TextureAtlasLoadTask task = new TextureAtlasLoadTask(renderer, UI_ATLAS_PATH);
		task.start();
		uiAtlas = task.getAtlas();
		resources = new Resources(uiAtlas);
		// All three fields are the same Resources object, built on the UI atlas.
		resourceManager = resources;
		assets = resources;
	}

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
