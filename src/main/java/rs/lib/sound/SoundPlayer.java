package rs.lib.sound;

/**
 * A sound of the controller's assets named as the pool names its sounds, without the ".ogg" of
 * its file. It plays while it is both on (setPlay) and enabled, over and over or once.
 */
public class SoundPlayer extends LoopingSound {
	private boolean myIsOn = false;
	private boolean myIsEnabled = true;

	public SoundPlayer(SoundController controller, String name) {
		super(controller, name + ".ogg");
	}

	public void setLooping(boolean value) {
		// No effect when the sound could not be opened.
		if (getPlayer() != null) getPlayer().setLooping(value);
	}

	public void setEnabled(boolean value) {
		myIsEnabled = value;
		// The sound plays only while both on and enabled; each setter keeps its own flag.
		super.setPlay(myIsOn && myIsEnabled);
	}

	@Override
	public void setPlay(boolean value) {
		myIsOn = value;
		super.setPlay(myIsOn && myIsEnabled);
	}
}
