package rs.lib.texture;

import rs.lib.graphics.GlTexture;
import rs.lib.graphics.Stage;

/**
 * Loads a sprite tree from the assets, as TextureAtlasLoadTask loads an atlas; the tree's lengths
 * are multiplied by scale.
 */
public class SpriteTreeLoadTask extends TextureAtlasLoadTask {
	private final float myScale;

	public SpriteTreeLoadTask(Stage renderer, String url, float scale) {
		super(renderer, url);
		// Kept for createAtlas, which the base task calls from doStart, after this constructor has
		// run.
		myScale = scale;
	}

	/**
	 * The tree once the task has finished, else null.
	 */
	public SpriteTree getSpriteTree() {
		// The cast holds because createAtlas always makes a SpriteTree.
		return (SpriteTree) getAtlas();
	}

	@Override
	protected TextureAtlas createAtlas(GlTexture texture) {
		return new SpriteTree(texture, myScale);
	}
}
