package yo.app;

/**
 * The main screen's time playing on by itself; nothing starts it here, so it is not active.
 */
public class Playback {
	private boolean myIsActive = false;

	public boolean isActive() {
		return myIsActive;
	}

	/**
	 * Only clears the flag; calling it when not active changes nothing.
	 */
	public void stop() {
		myIsActive = false;
	}
}
