package rs.lib.texture;

import java.util.ArrayList;

import rs.lib.graphics.GlTexture;
import rs.lib.graphics.Stage;

/**
 * Loads an atlas of animation frames by name; see TextureAtlasLoadTask for where it is read from.
 */
public class AtlasTask extends TextureAtlasLoadTask {
	/**
	 * Density index (see AppUtils.getScale) the pictures are asked at, -1 for the atlas's own.
	 */
	public int textureQuality = -1;
	/**
	 * Order among the stage's loads, higher first; the atlas is read as soon as the task starts.
	 */
	public int priority = 0;

	/**
	 * Listeners still waiting for the atlas; the list is emptied when the task finishes.
	 */
	private final ArrayList<Listener> myListeners = new ArrayList<Listener>();

	public AtlasTask(Stage renderer, String name) {
		super(renderer, name);
	}

	public interface Listener {
		void onReady(Atlas atlas);
	}

	@Override
	public Atlas getAtlas() {
		return (Atlas) super.getAtlas();
	}

	/**
	 * Tells the listener of the atlas once the task has finished, at once when it has; null when
	 * it failed or was cancelled.
	 */
	public void getAtlas(Listener listener) {
		// A finished task calls the listener at once and never stores it.
		if (isFinished()) {
			listener.onReady(getAtlas());
			return;
		}
		myListeners.add(listener);
	}

	@Override
	protected TextureAtlas createAtlas(GlTexture texture) {
		Atlas atlas = new Atlas(texture);
		// The atlas records the density it was asked at; -1 stays -1 when no density was asked
		// for.
		atlas.dpi = textureQuality;
		return atlas;
	}

	@Override
	protected void doFinish(rs.lib.task.TaskEvent event) {
		super.doFinish(event);
		// Copied and cleared before any listener runs, so listeners added during a call are not
		// part of this loop.
		Listener[] listeners = myListeners.toArray(new Listener[myListeners.size()]);
		myListeners.clear();
		for (Listener listener : listeners) {
			// A failed or cancelled task hands over null, not a partly read atlas.
			listener.onReady(isSuccess() ? getAtlas() : null);
		}
	}
}
