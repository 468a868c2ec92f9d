package rs.lib.sound;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.util.HashMap;

import rs.lib.Log2;

/**
 * Short sounds of the controller's assets on the framework's SoundPool, each loaded on first use:
 * the sound "yolib/moo-01" is the asset yolib/moo-01.ogg under the controller's folder. Sounds
 * play while the pool and its controller play.
 */
public class SoundPool {
	/**
	 * At most this many streams of the pool sound at once.
	 */
	private static final int MAX_STREAMS = 8;

	private SoundController myController;
	private android.media.SoundPool myPool;
	private final HashMap<String, Sound> mySounds = new HashMap<String, Sound>();
	private boolean myIsPlay = true;

	public SoundPool(SoundController controller) {
		myController = controller;
		controller.add(this);
		myPool = new android.media.SoundPool.Builder().setMaxStreams(MAX_STREAMS).build();
	}

	public void dispose() {
		myController.remove(this);
		myPool.release();
		// Nulled so that update and play do nothing after dispose.
		myPool = null;
		mySounds.clear();
	}

	public Sound get(String name) {
		Sound sound = mySounds.get(name);
		if (sound == null) {
			// A sound whose asset failed is cached with id 0, so it is not opened again and play
			// does nothing.
			sound = new Sound(load(name));
			mySounds.put(name, sound);
		}
		return sound;
	}

	/**
	 * The pool's id of the sound, 0 when its asset can not be opened.
	 */
	private int load(String name) {
		String path = myController.resolvePath(name + ".ogg");
		try {
			AssetFileDescriptor fd = myController.getContext().getAssets().openFd(path);
			try {
				return myPool.load(fd, 1);
			} finally {
				fd.close();
			}
		} catch (IOException e) {
			Log2.error("SoundPool: can't open " + path + ", " + e.getMessage());
			return 0;
		}
	}

	public void setPlay(boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;
		update();
	}

	boolean isPlay() {
		return myIsPlay && myController.isPlay();
	}

	/**
	 * Sounds under way stop with the pool's play and go on with it.
	 */
	void update() {
		if (myPool == null) return;
		// autoResume and autoPause act on all the pool's streams at once.
		if (isPlay()) myPool.autoResume();
		else myPool.autoPause();
	}

	/**
	 * One sound of the pool: how it is to be played the next time, and play().
	 */
	public class Sound {
		/**
		 * Times the sound repeats after the first, -1 for ever.
		 */
		public int loops = 0;
		/**
		 * -1 left to 1 right.
		 */
		public float pan = 0;
		public float volume = 1;
		private final int myId;

		Sound(int id) {
			myId = id;
		}

		/**
		 * Not at all when it would not be heard.
		 */
		public void play() {
			if (myPool == null || myId == 0 || !isPlay()) return;
			float v = volume * myController.getVolume();
			if (v == 0) return;
			// Pan only lowers the far side: pan 0.5 at volume 1 gives left 0.5, right 1.
			float left = v * Math.min(1, 1 - pan);
			float right = v * Math.min(1, 1 + pan);
			// Priority 1 and normal rate 1.
			myPool.play(myId, left, right, 1, loops, 1);
		}
	}
}
