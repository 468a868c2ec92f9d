package rs.lib.graphics;

import rs.lib.event.Event;

/**
 * A touch on the stage. The action and the point are copied from the Android event when it is
 * made, since the system recycles that event once it has been handled.
 */
public class TouchEvent extends Event {
    public final long time;
    /**
     * The display object the touch is on, if any.
     */
    public DisplayObject target;
    /**
     * Set by a listener that keeps the touch from the objects under the target.
     */
    public boolean consumed = false;
    /**
     * Set by the stage's touch manager on the release of a touch that kept within the touch slop
     * of its press.
     */
    boolean tap = false;

    private final android.view.MotionEvent myMotion;
    private final int myAction;
    private final float myX;
    private final float myY;

    public TouchEvent(android.view.MotionEvent motion, long time) {
        super("touch");
        this.time = time;
        myMotion = motion;
        // getActionMasked drops the pointer index, so a second finger's ACTION_POINTER_DOWN stays
        // apart from ACTION_DOWN.
        myAction = motion.getActionMasked();
        myX = motion.getX();
        myY = motion.getY();
    }

    /**
     * By the time a listener reads it, the system may have recycled it; the copied action and
     * point stay valid.
     */
    public android.view.MotionEvent getMotion() {
        return myMotion;
    }

    /**
     * One of android.view.MotionEvent's ACTION_ values, without the pointer index.
     */
    public int getAction() {
        return myAction;
    }

    public float getX() {
        return myX;
    }

    public float getY() {
        return myY;
    }

    /**
     * Only the first finger's press counts; a later finger's press is ACTION_POINTER_DOWN.
     */
    public boolean isDown() {
        return myAction == android.view.MotionEvent.ACTION_DOWN;
    }

    public boolean isMove() {
        return myAction == android.view.MotionEvent.ACTION_MOVE;
    }

    public boolean isUp() {
        return myAction == android.view.MotionEvent.ACTION_UP;
    }

    public boolean isTap() {
        return tap;
    }
}
