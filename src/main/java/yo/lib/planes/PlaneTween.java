package yo.lib.planes;

import rs.lib.actor.ActorMover;
import rs.lib.animation.Tween;

/**
 * A plane's motion across the airport, at its actor's speeds from startX to endX; the plane fades
 * in as it starts, over the tween's duration.
 */
public class PlaneTween extends ActorMover {
	private final PlaneActor myPlane;
	private final Tween myTween;

	public PlaneTween(PlaneActor plane) {
		super(plane.getActor());
		myPlane = plane;
		// The tween takes alpha to 1. The start from 0 is set in doStart.
		myTween = Tween.create(myActor, "alpha", new float[] {1});
	}

	public PlaneActor getPlane() {
		return myPlane;
	}

	public Tween getTween() {
		return myTween;
	}

	@Override
	protected void doStart() {
		// Alpha is reset before the tween starts, so every run fades in from invisible.
		myActor.setAlpha(0);
		myTween.start();
	}

	@Override
	protected void doFinish() {
		myTween.stop();
	}
}
