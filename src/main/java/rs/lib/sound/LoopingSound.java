package rs.lib.sound;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

import rs.lib.Log2;

/**
 * A sound from the controller's assets that plays over and over while it is on, on the
 * framework's MediaPlayer.
 */
public class LoopingSound {
	private SoundController myController;
	private String myPath;
	private MediaPlayer myPlayer;
	private float myVolume = 1;
	private boolean myIsPlay = false;

	public LoopingSound(SoundController controller, String path) {
		myController = controller;
		myPath = path;
		controller.add(this);
		myPlayer = createPlayer();
	}

	/**
	 * Null when the sound can not be opened; the sound then stays silent.
	 */
	private MediaPlayer createPlayer() {
		String assetPath = myController.resolvePath(myPath);
		MediaPlayer player = new MediaPlayer();
		try {
			AssetFileDescriptor fd = myController.getContext().getAssets().openFd(assetPath);
			try {
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			}
			finally {
				// The descriptor may be closed once setDataSource returns; the player does not
				// need it afterwards.
				fd.close();
			}
			player.setLooping(true);
			player.prepare();
		}
		catch (IOException e) {
			Log2.error("LoopingSound: can't open " + assetPath + ", " + e.getMessage());
			// A player that could not be prepared is released and not kept.
			player.release();
			return null;
		}
		return player;
	}

	/**
	 * The framework's player, null when the sound could not be opened.
	 */
	protected MediaPlayer getPlayer() {
		return myPlayer;
	}

	public void dispose() {
		myController.remove(this);
		if (myPlayer != null) {
			myPlayer.release();
			myPlayer = null;
		}
		// Off after dispose; a later setPlay reaches only update, which returns for the null
		// player.
		myIsPlay = false;
	}

	public void setPlay(boolean value) {
		// A repeated value is ignored, so update runs only on a change.
		if (myIsPlay == value) return;
		myIsPlay = value;
		update();
	}

	/**
	 * The sound's own volume, 0 to 1, scaled by the controller's.
	 */
	public void setVolume(float value) {
		if (myVolume == value) return;
		myVolume = value;
		update();
	}

	/**
	 * Plays while the sound is on and its controller plays, if it is to be heard.
	 */
	void update() {
		if (myPlayer == null) return;
		float volume = myVolume * myController.getVolume();
		myPlayer.setVolume(volume, volume);
		// Plays only when this sound and its controllers are on and the scaled volume is above 0:
		// 0.5 under a controller at 0.4 plays at 0.2.
		boolean play = myIsPlay && myController.isPlay() && volume > 0;
		if (play && !myPlayer.isPlaying()) myPlayer.start();
		if (!play && myPlayer.isPlaying()) myPlayer.pause();
	}
}
