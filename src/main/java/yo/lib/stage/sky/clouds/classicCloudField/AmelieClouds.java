package yo.lib.stage.sky.clouds.classicCloudField;

import rs.lib.graphics.DisplayObjectContainer;
import rs.lib.graphics.Image;
import rs.lib.texture.TextureAtlas;

/**
 * Surprise clouds, shaped like things, from their own atlas; each spawn adds one to the field.
 */
public class AmelieClouds extends DisplayObjectContainer {
	/**
	 * The surprise clouds' pictures, "amelie_cloud" and "amelie_surprise"; set once loaded.
	 */
	public TextureAtlas atlas;

	/**
	 * One surprise cloud in the place of an ordinary one.
	 */
	public void spawnInRandomCloud() {
		// The atlas must be set before either spawn; each call adds another image.
		addChild(new Image(atlas.getTexture("amelie_cloud")));
	}

	/**
	 * The surprise that shows in all clouds at once.
	 */
	public void spawnSurprise() {
		addChild(new Image(atlas.getTexture("amelie_surprise")));
	}
}
