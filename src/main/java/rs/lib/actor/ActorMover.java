package rs.lib.actor;

import rs.lib.script.Script;

/**
 * Moves an actor across, at its xSpeed and ySpeed per second on the script's ticker, from where it
 * stands until it is past endX (moving right) or startX (moving left); then the script finishes.
 * margin is how far beyond the ends it may go out of width, the span it crosses.
 */
public class ActorMover extends Script {
	public float startX;
	public float endX;
	public float width;
	public float margin;
	protected final Actor myActor;

	public ActorMover(Actor actor) {
		myActor = actor;
	}

	public Actor getActor() {
		return myActor;
	}

	@Override
	protected void doTick(float dt) {
		// dt is in ms and speeds per second: xSpeed 60 and dt 16 move 0.96.
		float dtSec = dt / 1000;
		myActor.setX(myActor.getX() + myActor.xSpeed * dtSec);
		myActor.setY(myActor.getY() + myActor.ySpeed * dtSec);
		float x = myActor.getX();
		// With xSpeed 0 this never finishes; only x is tested against the ends.
		if ((myActor.xSpeed > 0 && x > endX) || (myActor.xSpeed < 0 && x < startX)) finish();
	}
}
