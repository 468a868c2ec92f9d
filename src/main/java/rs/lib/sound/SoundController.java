package rs.lib.sound;

import android.content.Context;

import java.util.ArrayList;

/**
 * Plays the sounds found under a folder of the app's assets, with one volume over all of them.
 */
public class SoundController {
	private Context myContext;
	private String myBaseDir;
	private float myVolume = 1;
	private ArrayList<LoopingSound> mySounds = new ArrayList<LoopingSound>();

	/**
	 * baseDir is the assets folder the sound paths are relative to, e.g. "sound".
	 */
	public SoundController(Context context, String baseDir) {
		myContext = context;
		myBaseDir = baseDir;
	}

	public void dispose() {
		for (LoopingSound sound : new ArrayList<LoopingSound>(mySounds)) {
			sound.dispose();
		}
		mySounds.clear();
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

	public float getVolume() {
		return myVolume;
	}

	/**
	 * The volume of all the sounds, 0 to 1; each sound's own volume is scaled by it.
	 */
	public void setVolume(float value) {
		if (myVolume == value) return;
		myVolume = value;
		for (LoopingSound sound : mySounds) {
			sound.updateVolume();
		}
	}

	void add(LoopingSound sound) {
		mySounds.add(sound);
	}

	void remove(LoopingSound sound) {
		mySounds.remove(sound);
	}
}
