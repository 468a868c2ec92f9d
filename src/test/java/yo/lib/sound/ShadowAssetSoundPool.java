package yo.lib.sound;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.SoundPool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * Robolectric's sound pool, which loads nothing from a file descriptor, loading the app's sound
 * assets as the framework does, and telling what it plays: each played sound's asset path (such
 * as "sound/yolib/dog-04.ogg") is kept until takePlayed.
 */
@Implements(SoundPool.class)
public class ShadowAssetSoundPool extends ShadowSoundPool {
	/**
	 * Static, so the sounds of every pool land in one list until takePlayed drains it.
	 */
	private static final List<String> played = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Maps each asset's start offset to its path. It is filled on the first lookup and shared by
	 * all pools.
	 */
	private static final HashMap<Long, String> ourAssets = new HashMap<Long, String>();
	private final HashMap<Integer, String> myPaths = new HashMap<Integer, String>();

	@Implementation
	protected int load(AssetFileDescriptor afd, int priority) {
		// Assets are told apart by the offset at which the descriptor starts.
		String path = assetAt(afd.getStartOffset());
		int id = load(path, priority);
		myPaths.put(id, path);
		return id;
	}

	@Override
	@Implementation
	protected int _play(int soundId, float left, float right, int priority, int loop, float rate) {
		// A sound id not loaded through load(AssetFileDescriptor) records null, which takePlayed
		// shows as "?".
		played.add(myPaths.get(soundId));
		return super._play(soundId, left, right, priority, loop, rate);
	}

	/**
	 * The sound asset that starts at the offset of the package.
	 */
	private static synchronized String assetAt(long offset) {
		// Built only once, and it stays filled for the rest of the run.
		if (ourAssets.isEmpty()) {
			AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
			try {
				for (String name : assets.list("sound/yolib")) {
					AssetFileDescriptor fd = assets.openFd("sound/yolib/" + name);
					ourAssets.put(fd.getStartOffset(), "sound/yolib/" + name);
					fd.close();
				}
			} catch (IOException e) {
				// An asset list that cannot be read fails the test.
				throw new AssertionError(e);
			}
		}
		return ourAssets.get(offset);
	}

	/**
	 * The names of the sounds played since the last call, as the code names them ("dog-04").
	 */
	public static List<String> takePlayed() {
		List<String> names = new ArrayList<String>();
		// Iterating a synchronized list needs its lock. Clearing under the same lock loses nothing
		// added in between.
		synchronized (played) {
			for (String path : played) {
				// "sound/yolib/dog-04.ogg" becomes "dog-04".
				names.add(path == null ? "?" : path.substring(path.lastIndexOf('/') + 1).replace(".ogg", ""));
			}
			played.clear();
		}
		return names;
	}
}
