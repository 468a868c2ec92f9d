package yo.lib.animals.horse.script;

import rs.lib.event.Event;
import rs.lib.graphics.MovieClip;
import rs.lib.script.Script;
import rs.lib.ui2.Track;

import yo.lib.animals.horse.Horse;

/**
 * A script of a horse: its moves on the horse's clock.
 */
public abstract class HorseScript extends Script {
	/**
	 * Walking speed in body units a second.
	 */
	private static final float WALK_SPEED = 40;
	/**
	 * Time of one frame of a track the script plays through itself.
	 */
	protected static final float FRAME_MS = 1000 / 30f;

	protected final Horse myHorse;
	/**
	 * One event object is reused for every step.
	 */
	private final Event myControlPointEvent = new Event("controlPoint");

	public HorseScript(Horse horse) {
		myHorse = horse;
	}

	/**
	 * Walks the horse for dt ms toward x, facing it, and tells its control point; true once it is
	 * there.
	 */
	protected boolean walkToward(float x, float dt) {
		// For example, bodyScale 1 and dt 16 ms give 40 * 16 / 1000 = 0.64 units.
		float step = WALK_SPEED * myHorse.bodyScale * dt / 1000;
		float dx = x - myHorse.getX();
		// With dx 0 the horse faces right.
		myHorse.setDirection(dx < 0 ? 1 : 2);
		// Within one step the horse lands exactly on x and never overshoots.
		boolean there = Math.abs(dx) <= step;
		myHorse.setX(there ? x : myHorse.getX() + Math.signum(dx) * step);
		// Dispatched on every step, the last included. Listeners may cancel the running script
		// here.
		myHorse.onControlPoint.dispatch(myControlPointEvent);
		return there;
	}

	/**
	 * Shows the frame of the track that is the share (0..1) of the way through it.
	 */
	protected void showTrackAt(String name, float share) {
		Track track = myHorse.getTrack(name);
		if (track == null) return;
		MovieClip clip = track.getMovieClip();
		int last = clip.getFrameCount() - 1;
		// Clamped to the track's frames. For example, share 0.5 over 8 frames gives round(3.5) =
		// frame 4.
		clip.setFrame(Math.max(0, Math.min(last, Math.round(share * last))));
	}
}
