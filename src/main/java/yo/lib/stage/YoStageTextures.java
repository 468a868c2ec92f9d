package yo.lib.stage;

import rs.lib.graphics.Stage;
import rs.lib.texture.SpriteTreeLoadTask;
import rs.lib.texture.TextureAtlasLoadTask;

/**
 * The textures that the parts of a stage share, loaded when they are made.
 */
public class YoStageTextures {
	/**
	 * Path of the sky's atlas (sun, moon and glow) under the stage model's clip folder.
	 */
	public static final String SKY_ATLAS_PATH = "stage/sky/sky";
	/**
	 * Path of the sprite tree of the things that fly over landscapes: AirplaneMc and YoBalloon.
	 */
	public static final String AIRCRAFTS_PATH = "stage/aircrafts";
	/**
	 * Paths of the particle strips of rain and snow, 16 tiles side by side.
	 */
	public static final String RAIN_PATH = "stage/cover/rain";
	/**
	 * Laid out as RAIN_PATH is.
	 */
	public static final String SNOW_PATH = "stage/cover/snow";
	/**
	 * Path of the sprite tree of the things that several landscapes show: the Halloween pumpkins
	 * (PumpkinDay, PumpkinNight) and the Easter egg (EasterEgg).
	 */
	public static final String LANDSCAPE_SHARE_PATH = "stage/landscape_share";

	/**
	 * The sky's atlas, loading from when the textures are made.
	 */
	public final TextureAtlasLoadTask skyAtlasTask;
	public final SpriteTreeLoadTask aircraftsTask;
	public final TextureAtlasLoadTask rainTextureTask;
	public final TextureAtlasLoadTask snowTextureTask;
	public final SpriteTreeLoadTask landscapeShareTask;

	public YoStageTextures(Stage renderer, String clipDir) {
		// Each path is the clip folder plus a slash plus the constant; a clip folder "clips" gives
		// "clips/stage/sky/sky". Every task starts loading at once, in the constructor.
		skyAtlasTask = new TextureAtlasLoadTask(renderer, clipDir + "/" + SKY_ATLAS_PATH);
		skyAtlasTask.start();
		aircraftsTask = new SpriteTreeLoadTask(renderer, clipDir + "/" + AIRCRAFTS_PATH, 1);
		aircraftsTask.start();
		// Rain and snow are atlases, so their strips load as textures, not as sprite trees.
		rainTextureTask = new TextureAtlasLoadTask(renderer, clipDir + "/" + RAIN_PATH);
		rainTextureTask.start();
		snowTextureTask = new TextureAtlasLoadTask(renderer, clipDir + "/" + SNOW_PATH);
		snowTextureTask.start();
		landscapeShareTask = new SpriteTreeLoadTask(renderer, clipDir + "/" + LANDSCAPE_SHARE_PATH, 1);
		landscapeShareTask.start();
	}
}
