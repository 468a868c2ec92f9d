package yo.lib.stage;

import rs.lib.graphics.Stage;
import rs.lib.texture.TextureAtlasLoadTask;

/**
 * The textures that the parts of a stage share.
 */
public class YoStageTextures {
	/**
	 * Path of the sky's atlas (sun, moon and glow) under the stage model's clip folder.
	 */
	public static final String SKY_ATLAS_PATH = "stage/sky/sky";

	/**
	 * The sky's atlas, loading from when the textures are made.
	 */
	public final TextureAtlasLoadTask skyAtlasTask;

	public YoStageTextures(Stage renderer, String clipDir) {
		skyAtlasTask = new TextureAtlasLoadTask(renderer, clipDir + "/" + SKY_ATLAS_PATH);
		skyAtlasTask.start();
	}
}
