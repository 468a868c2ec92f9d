/*
 * Fakes a door swinging on a hinge by scaling a display object horizontally: angle 0 leaves it as
 * drawn, 90 squeezes it to zero width, 180 mirrors it. open and close set a target angle and start
 * a 33 ms timer whose tick moves toward the target and stops on arrival. Every change goes through
 * update, which rebuilds the custom transform from the recorded location and size.
 */
package yo.lib.town.house;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.MatrixUtils;
import rs.lib.graphics.Point2;
import rs.lib.graphics.Transforms;
import rs.lib.ui2.DisplayUtil;
import rs.lib.util.Timer;

/** 
 * Controls a movieclip rotation so that it looks like a pivoting door
 */
public class SlidingDoor {
	public static final int LEFT = 1;
	public static final int RIGHT = 2;
	private DisplayObject myDob;
	private int myPivotAxis = LEFT;
	private float myAngle = 0;
	private float myTargetAngle = 0;
	private float myMinAngle = 0;
	private float myMaxAngle = 180;
	private float mySpeedAnglePerSecond = 540;
	private Point2 myLocation, mySize = new Point2();
	/**
	 * Each tick moves speed times elapsed ms over 1000; at 540 degrees per second and 33 ms that
	 * is about 17.8 degrees, so 0 to 180 takes about a third of a second. Overshoot is clamped to
	 * the target.
	 */
	private EventListener tick = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			long delta = myTimer.getDelta();
			float da = mySpeedAnglePerSecond * (float) delta / 1000;
			if (myTargetAngle > myAngle) {
				myAngle += da;
				if (myAngle > myTargetAngle) {
					myTimer.stop();
					myAngle = myTargetAngle;
				}
			} else if (myTargetAngle < myAngle) {
				myAngle -= da;
				if (myAngle < myTargetAngle) {
					myTimer.stop();
					myAngle = myTargetAngle;
				}
			} else {
				myTimer.stop();
			}
			update();
		}
	};
	private Timer myTimer;

	public SlidingDoor() {
		this(null);
	}
	
	public SlidingDoor(DisplayObject dob) {
		selectDob(dob);
		myTimer = new Timer(33);
		myTimer.tickEvent.add(tick);
	}
	
	public void dispose() {
		myTimer.tickEvent.remove(tick);
		myTimer.stop();
	}
	
	public void setPivotAxis(int value) {
		if (myPivotAxis == value) return;
		myPivotAxis = value;
		if (myDob == null) return;
		update();
	}
	
	public void setDob(DisplayObject dob) {
		if (myDob == dob) return;
		selectDob(dob);
		update();
	}

	/**
	 * The previous object is first restored to its recorded location and size; the new one gets an
	 * identity transform and its current location and size become the closed frame used by update.
	 */
	private void selectDob(DisplayObject dob) {
		if (myDob == dob) return;
		if (myDob != null) {
			myDob.setX(myLocation.x);
			myDob.setY(myLocation.y);
			DisplayUtil.setWidth(myDob, mySize.x);
			DisplayUtil.setHeight(myDob, mySize.y);
		}
		myDob = dob;
		if (myDob == null) return;
		myDob.setCustomTransform(Transforms.identity());
		myLocation = new Point2(myDob.getX(), myDob.getY());
		DisplayUtil.getSize(myDob, mySize);
	}

	public void setPlay(boolean value) {
		myTimer.setPlay(value);
	}

	public void setMinAngle(float value) {
		if (myMinAngle == value) return;
		myMinAngle = value;
		update();
	}

	public void setMaxAngle(float value) {
		if (myMaxAngle == value) return;
		myMaxAngle = value;
		update();
	}
	
	public void setSpeedAnglePerSecond(float value) {
		if (mySpeedAnglePerSecond == value) return;
		mySpeedAnglePerSecond  = value;
	}
	
	public void open() {
		if (myAngle >= myMaxAngle) return;
		myTargetAngle = myMaxAngle;
		myTimer.start();
	}

	public void close() {
		if (myAngle <= myMinAngle) return;
		myTargetAngle = myMinAngle;
		myTimer.start();
	}

	public void instantOpen() {
		if (myAngle == myMaxAngle) return;
		myAngle = myMaxAngle;
		update();
	}

	public void instantClose() {
		if (myAngle == myMinAngle) return;
		myAngle = myMinAngle;
		update();
	}

	/**
	 * Counts any angle above the minimum, including a door still moving.
	 */
	public boolean isOpen() {
		return myAngle > myMinAngle;
	}
	
	private void update() {
		if (myDob == null) return;
		float[] t = myDob.getCustomTransform(); 
		if (myPivotAxis == LEFT) {
			MatrixUtils.reset(t);
			MatrixUtils.translate(t, 0,0);
			// Scale x is 1 at 0 degrees, 0 at 90 and -1 at 180; 45 degrees gives 0.5.
			MatrixUtils.scale(t, -((myAngle - 90) / 90), 1);
			MatrixUtils.translate(t, myLocation.x - myDob.getPivotX(), myLocation.y - myDob.getPivotY());
		} else if (myPivotAxis == RIGHT) {
			MatrixUtils.reset(t);
			// Shifting by minus the width puts the right edge at the origin, so scaling keeps that
			// edge fixed.
			MatrixUtils.translate(t, -mySize.x,0);
			MatrixUtils.scale(t, -((myAngle - 90) / 90), 1);
			MatrixUtils.translate(t, myLocation.x + mySize.x - myDob.getPivotX(), myLocation.y - myDob.getPivotY());
		}
		myDob.customTransformUpdated();
	}
}
