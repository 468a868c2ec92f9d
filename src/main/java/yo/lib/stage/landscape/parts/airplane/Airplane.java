/*
 * Animates one airplane flying across the landscape, with a tap-triggered loop-the-loop and
 * lighting that follows the stage model. Each tick first advances any rotation, then eases the
 * rotation speed and the flight speed toward their targets, then moves along the current heading.
 * The tap handler, the tick and the loop bookkeeping share myState, myLoopCount, myStartRotation
 * and the speed fields. Stage-model and tap listeners are attached in doAdded and detached in
 * doRemoved. The plane disposes itself once it leaves the screen, but never while looping.
 */
package yo.lib.stage.landscape.parts.airplane;

import rs.lib.Log2;
import rs.lib.ui2.TapDetector;
import rs.lib.ui2.TapDetector.TapHandler;
import rs.lib.event.EventMessage;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.EventDispatcher;
import rs.lib.DirectionUtil;
import rs.lib.graphics.Container;
import rs.lib.graphics.TouchEvent;
import rs.lib.util.MathUtil;
import rs.lib.util.RandomUtil;

import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeActor;
import yo.lib.stage.model.YoStageModelDelta;

public class Airplane extends LandscapeActor {
	public static final String EVENT_EXIT = "exit";
	private static int ourCounter;
	public EventDispatcher onExit = new EventDispatcher();
	public static int IDLE = 0;
	public static int LOOP = 1;
	protected int myState = IDLE;
	public float speed = 0.05f;
	public float preferredSpeed = 0.05f;
	public float targetSpeed = 0.05f;
	public float acceleration = 0.00020000001f;
	public float manualRotationSpeed = 5f;
	public float rotationSpeed = 0;
	public float rotationTargetSpeed = 0;
	public float rotationAcceleration = (float)Math.PI / 1800000;
	/**
	 * screen distance when scale matches identityScale
	 */
	public float identityDistance = 1000f;
	/**
	 * scale at identityDistance
	 */
	public float identityScale = 0.5f;
	private float myStartRotation;
	private boolean myLoopSeen = false;
	private int myLoopCount = 0;
	private TapDetector myTapListener = new TapDetector();
	/**
	 * Only the first tap on a plane starts a loop sequence, because myLoopSeen stays true. The
	 * loop count is 1 with 80% probability, 2 with 15% (rn in [0.05, 0.2)) and 3 with 5%.
	 */
	private TapHandler onTap = new TapHandler() {

		@Override
		public void handle(TouchEvent e) {
			if (myLoopSeen) return;
			myLoopSeen = true;
			rotationTargetSpeed = (float)Math.PI / 1200;
			rotationAcceleration = (float)Math.PI / 1800000;
			targetSpeed = speed * RandomUtil.randomFloat(3.5f, 5);
			myState = LOOP;
			// Adding 2π before the modulo maps negative angles into [0, 2π), so crossing tests
			// compare like with like.
			myStartRotation = (float) ((getRotation() + Math.PI * 2) % (Math.PI * 2));
			myLoopCount = 1;
			double rn = (float)Math.random();
			if (rn < 0.05) {
				myLoopCount = 3;
			}
			else if (rn < 0.2) {
				myLoopCount = 2;
			}
		}
		
	};
	
	public Airplane(Landscape landscape, Container mc) {
		super(landscape, mc);
		// The static counter gives each instance a distinct name.
		name = "airplane-" + (ourCounter++);
		setMcDirection(1);
		
		// With the default identityDistance of 1000, this gives a movement scale of 1 until a
		// spawner sets distance.
		distance = 1000;
		
		setInteractive(true);
	}

	@Override
	protected void doDispose() {
		if (isDisposed()) {
			Log2.warn("Airplane.dispose(), already disposed, skipped");
			return;
		}
	
		super.doDispose();
	}

	@Override
	protected void doAdded() {
		super.doAdded();
		if (myLandscape != null) myLandscape.getStageModel().onChange.add(onStageModelChange);
		myTapListener.attach(this, onTap);
		updateLight();
	}

	@Override
	protected void doRemoved() {
		if (myLandscape != null) myLandscape.getStageModel().onChange.remove(onStageModelChange);
		myTapListener.detach();
		super.doRemoved();
	}
	
	private EventListener onStageModelChange = new EventListener() {

		@Override
		public void onEvent(Event e) {
			EventMessage event = (EventMessage)e;
			if (isDisposed()) return;
			YoStageModelDelta delta = (YoStageModelDelta)event.data;
			if (delta.all || delta.light) updateLight();
			
		}
		
	};

	@Override
	public void tick(float dt) {
		super.tick(dt);
		boolean offOnLeft = false;
		boolean offOnRight = false;
		if (rotationSpeed != 0) {
			// The direction sign mirrors the spin, so the loop turns the same way relative to
			// travel whichever way the plane faces.
			float newRotation = -rotationSpeed * DirectionUtil.toSign(getDirection()) * dt;
			
			float rotation = (float) ((getRotation() + Math.PI * 2) % (Math.PI * 2));
			float targetRotation = (float) ((rotation + newRotation + Math.PI * 2) % (Math.PI * 2));
			
			// Crossing myStartRotation means a full turn is complete. Crossing π means half a
			// turn.
			offOnLeft = MathUtil.isAngleCrossed(rotation, targetRotation, myStartRotation, newRotation < 0) || targetRotation == myStartRotation;
			offOnRight = MathUtil.isAngleCrossed(rotation, targetRotation, (float)Math.PI, newRotation < 0) || targetRotation == (float)Math.PI;
			// on the last loop, slow the rotation down once it passes half a turn
			if (offOnRight && myLoopCount == 1) {
				rotationTargetSpeed = (float)Math.PI / 4500;
				rotationAcceleration = (float)Math.PI / 3000000;
			}
			setRotation(targetRotation);
			
		}
		// The rotation speed steps by rotationAcceleration*dt toward its target and snaps once a
		// step would overshoot. For example, from 0 toward π/1200 ≈ 0.002618 at π/1800000 per unit
		// of dt, it takes about 1500 units of dt.
		if (myState == LOOP) {
			if (rotationSpeed != rotationTargetSpeed) {
				float a = (rotationSpeed < rotationTargetSpeed) ? rotationAcceleration : -rotationAcceleration;
				float delta = a * dt;
				float newRotationSpeed = rotationSpeed + delta;
				float dDelta = rotationTargetSpeed - newRotationSpeed;
				if (dDelta * delta > 0)
					rotationSpeed = newRotationSpeed;
				else
					rotationSpeed = rotationTargetSpeed;
			}
			if (offOnLeft) {
				myLoopCount--;
				// When the last loop completes, rotation stops and the plane returns to IDLE at
				// whatever angle it reached. With one loop left, there is a 50% chance of a
				// further 20% speed boost.
				if (myLoopCount == 0) {
					myState = IDLE;
					rotationSpeed = 0;
					rotationTargetSpeed = 0;

				}
				else if (Math.random() < 0.5 && myLoopCount == 1) {
					targetSpeed *= 1.2;
				}
			}
			
		}
		// Same ease-and-snap rule as the rotation speed. For example, at speed 0.05 toward 0.2
		// with acceleration 0.0002 and dt 16, each tick adds 0.0032.
		if (speed != targetSpeed) {
			float a = speed < targetSpeed ? acceleration : -acceleration;
			float delta = a * dt;
			float s = speed + delta;
			float d = targetSpeed - s;
			if (d * delta > 0)
				speed = s;
			else
				speed = targetSpeed;
		}

		// Farther planes move more slowly on screen. A distance of 2000 halves the step.
		float scale = identityDistance / distance;
		
		float rotation = getRotation();
		// Direction 2 flips the heading by π, so rotation 0 gives dx = -speed*dt*scale for
		// direction 1 (leftward) and +speed*dt*scale for direction 2 (rightward).
		if (getDirection() == 2) rotation += Math.PI;
		float height = (float)-Math.sin(rotation);
		float dx = (float)-Math.cos(rotation) * speed * dt * scale;
		float dy = height * speed * dt * scale;
		setX(getX() + dx);
		setY(getY() + dy);
		// The exit test uses the edge the plane is moving toward. Returning right after exited()
		// keeps the rest of the tick off a disposed plane.
		if (dx < 0) {
			if (getX() + getWidth() < 0 && myState != LOOP) {
				exited();
				return;
			}
		}
		else {
			if (getX() - getWidth() > myLandscape.getWidth() && myState != LOOP) {
				exited();
				return;
			}
		}
	}
	
	protected void updateLight() {
		if (myLandscape == null) return;
		
		// Lighting is looked up at distance+1000 rather than at the raw distance.
		float z = distance + 1000;
		
		// Retrieve color transform for z
		float[] ct = requestColorTransform();
		myLandscape.getStageModel().findColorTransform(ct, z);
		applyColorTransform();
	}

	public void up() {
		setRotation(getRotation() - manualRotationSpeed * DirectionUtil.toSign(getDirection()));
	}

	public void down() {
		setRotation(getRotation() + manualRotationSpeed * DirectionUtil.toSign(getDirection()));
	}
	
	@Override
	public void setColor(int color) {
		// The tint goes onto the child named "color", not onto the whole container.
		getContainer().getChildByName("color").setColorLight(color);
	}
	
	public void exited() {
		dispose();
	}

}
