package yo.lib.animals.horse;

import rs.lib.actor.Actor;
import rs.lib.event.EventDispatcher;
import rs.lib.graphics.MovieClip;
import rs.lib.graphics.Sprite;
import rs.lib.script.Script;
import rs.lib.time.TimeTicker;
import rs.lib.ui2.Track;
import rs.lib.ui2.TrackStack;

/**
 * A horse (role 0) or a cow (role 1) of the landscape, animated by tracks of atlas frames named
 * "&lt;track&gt;_&lt;two-digit frame&gt;", its picture facing right. Its scripts run one at a time on a
 * clock of its own, which ticks while the horse plays; walking, it tells onControlPoint at each
 * step, so that its owner can keep it in its area.
 */
public class Horse extends Actor {
	/**
	 * A track of the animation: its name and how many frames it has.
	 */
	public static class TrackInfo {
		public final String name;
		public final int nframes;

		public TrackInfo(String name, int nframes) {
			this.name = name;
			this.nframes = nframes;
		}
	}

	/**
	 * Every name must match the atlas frame prefix. nframes is the number of frames under that
	 * name.
	 */
	public static final TrackInfo[] HORSE_TRACKS_INFO = new TrackInfo[] {
		new TrackInfo("walk", 16),
		new TrackInfo("turn", 8),
		new TrackInfo("stand", 1),
		new TrackInfo("browse", 12),
		new TrackInfo("head", 8),
		new TrackInfo("fly", 12)
	};

	/**
	 * A cow has no "fly" track, so playTrack("fly") returns null for it.
	 */
	public static final TrackInfo[] COW_TRACKS_INFO = new TrackInfo[] {
		new TrackInfo("walk", 16),
		new TrackInfo("turn", 8),
		new TrackInfo("stand", 1),
		new TrackInfo("browse", 12),
		new TrackInfo("head", 8)
	};

	/**
	 * The scale of the body's own lengths, such as its 50 units of width.
	 */
	public float bodyScale = 1;
	/**
	 * Grazing.
	 */
	public boolean headDown = false;
	public EventDispatcher onControlPoint = new EventDispatcher();

	private final int myRole;
	private final TrackStack myTracks;
	private final TimeTicker myClock = new TimeTicker();
	private Script myScript;

	public Horse(int role, Sprite[] sprites) {
		// The TrackStack is the actor's first child, which myTracks reads back below.
		super(new TrackStack(toClips(sprites)));
		myRole = role;
		myTracks = (TrackStack) getChildAt(0);
		// Direction 2 faces right, as the pictures are drawn. walkToward uses 1 for left.
		setMcDirection(2);
		selectTrack("stand");
	}

	private static MovieClip[] toClips(Sprite[] sprites) {
		MovieClip[] clips = new MovieClip[sprites.length];
		for (int i = 0; i < sprites.length; i++) {
			// Every sprite must be a MovieClip, or the cast throws.
			clips[i] = (MovieClip) sprites[i];
		}
		return clips;
	}

	public int getRole() {
		return myRole;
	}

	/**
	 * Shows the track from its first frame; null when the horse has none of that name.
	 */
	public Track selectTrack(String name) {
		Track track = myTracks.selectTrackByName(name);
		if (track != null) track.goToStart();
		return track;
	}

	/**
	 * Shows the track from its first frame and plays it, over and over when loop is set, while
	 * the horse plays.
	 */
	public Track playTrack(String name, boolean loop) {
		Track track = selectTrack(name);
		if (track == null) return null;
		track.setLoop(loop);
		// The track starts only while the horse plays. Otherwise setPlay starts it later.
		track.setPlay(isPlay());
		return track;
	}

	/**
	 * The horse's track of that name, null when it has none.
	 */
	public Track getTrack(String name) {
		return myTracks.getTrackByName(name);
	}

	/**
	 * Stops the script under way and starts this one, from the horse standing.
	 */
	public void runScript(Script script) {
		// The standing pose is set first. runScriptSmooth alone keeps whatever pose the horse is
		// in.
		selectTrack("stand");
		runScriptSmooth(script);
	}

	/**
	 * Stops the script under way and starts this one from the pose the horse is in.
	 */
	public void runScriptSmooth(Script script) {
		// Only a running script is cancelled. A finished one is just replaced.
		if (myScript != null && myScript.isRunning()) myScript.cancel();
		myScript = script;
		// The script ticks on the horse's clock, so pausing the horse pauses the script too.
		script.setTicker(myClock);
		script.start();
	}

	@Override
	public void setPlay(boolean value) {
		super.setPlay(value);
		// Only the clock and the selected track follow play. Other tracks start when playTrack
		// selects them.
		myClock.setPlay(value);
		Track track = myTracks.getSelectedTrack();
		if (track != null) track.setPlay(value);
	}

	@Override
	protected void doDispose() {
		// The script is cancelled before the clock it ticks on is disposed.
		if (myScript != null && myScript.isRunning()) myScript.cancel();
		myClock.dispose();
		super.doDispose();
	}
}
