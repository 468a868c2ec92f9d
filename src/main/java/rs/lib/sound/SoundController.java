package rs.lib.sound;

import android.content.Context;

import java.util.ArrayList;

/**
 * Plays the sounds found under a folder of the app's assets, with one volume over all of them.
 * A controller made under another one shares its folder, and its volume and play follow it too.
 */
public class SoundController {
	private Context myContext;
	private String myBaseDir;
	private SoundController myParent;
	private float myVolume = 1;
	private boolean myIsPlay = true;
	private ArrayList<LoopingSound> mySounds = new ArrayList<LoopingSound>();
	private ArrayList<SoundPool> myPools = new ArrayList<SoundPool>();
	private ArrayList<SoundController> myChildren = new ArrayList<SoundController>();

	/**
	 * baseDir is the assets folder the sound paths are relative to, e.g. "sound".
	 */
	public SoundController(Context context, String baseDir) {
		myContext = context;
		myBaseDir = baseDir;
	}

	public SoundController(SoundController parent) {
		// A child shares the parent's context and folder; its volume and play reach the parent
		// through getVolume and isPlay.
		this(parent.myContext, parent.myBaseDir);
		myParent = parent;
		parent.myChildren.add(this);
	}

	public void dispose() {
		// Iterates a copy because each sound's dispose removes it from mySounds.
		for (LoopingSound sound : new ArrayList<LoopingSound>(mySounds)) {
			sound.dispose();
		}
		mySounds.clear();
		// The child leaves its parent's list, so parent updates no longer reach it.
		if (myParent != null) myParent.myChildren.remove(this);
	}

	public Context getContext() {
		return myContext;
	}

	/**
	 * The asset path of a sound path, e.g. "sound/yolib/rain_universal1.ogg".
	 */
	String resolvePath(String path) {
		return myBaseDir + "/" + path;
	}

	/**
	 * This controller's volume times its parent's.
	 */
	public float getVolume() {
		// Multiplies up the chain: 0.5 under a parent at 0.4 gives 0.2.
		return myParent == null ? myVolume : myVolume * myParent.getVolume();
	}

	/**
	 * The volume of all the sounds, 0 to 1; each sound's own volume is scaled by it.
	 */
	public void setVolume(float value) {
		if (myVolume == value) return;
		myVolume = value;
		update();
	}

	public boolean isPlay() {
		// Plays only when this controller and every ancestor play.
		return myIsPlay && (myParent == null || myParent.isPlay());
	}

	/**
	 * Pauses all the sounds, or lets them go on; a sound's own play is kept.
	 */
	public void setPlay(boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;
		update();
	}

	/**
	 * The children update after this controller's own sounds and pools, so a change reaches every
	 * sound below it.
	 */
	private void update() {
		for (LoopingSound sound : mySounds) {
			sound.update();
		}
		for (SoundPool pool : myPools) {
			pool.update();
		}
		for (SoundController child : myChildren) {
			child.update();
		}
	}

	void add(LoopingSound sound) {
		mySounds.add(sound);
	}

	void remove(LoopingSound sound) {
		mySounds.remove(sound);
	}

	void add(SoundPool pool) {
		myPools.add(pool);
	}

	void remove(SoundPool pool) {
		myPools.remove(pool);
	}
}
