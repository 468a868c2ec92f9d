package yo.lib.sound;

import rs.lib.sound.SoundPool;

/**
 * A voice of nature on a UniversalSoundContext: update() reads the context and decides what to
 * play and when, on the context's timer queue; the sounds come from the controller's own pool,
 * which the context pauses and disposes with the rest.
 */
public abstract class MultiSoundController {
	protected UniversalSoundContext mySoundContext;
	protected SoundPool myPool;

	public MultiSoundController(UniversalSoundContext context) {
		mySoundContext = context;
		myPool = new SoundPool(context.soundManager);
		// Once added, the context pauses and disposes this pool together with its others.
		context.add(myPool);
	}

	/**
	 * Called after the context has read the stage model, and again after each change of it.
	 */
	public abstract void update();
}
