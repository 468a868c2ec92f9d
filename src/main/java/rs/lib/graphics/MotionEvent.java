package rs.lib.graphics;

/**
 * The touch event under the name controls use: a press, a roll over (a move) or a release. What a
 * control reports back goes in handled (the control takes the gesture) and hovered (the pointer is
 * over it).
 */
public class MotionEvent extends TouchEvent {
    public boolean handled = false;
    public boolean hovered = false;
    /**
     * Set by a control that takes the whole gesture, whatever it reports in handled.
     */
    public boolean forceHandled = false;

    public MotionEvent(android.view.MotionEvent motion, long time) {
        super(motion, time);
    }

    /**
     * Press, roll over and release are the down, move and up phases. The touch-begin, touch-move
     * and touch-end names map the same way.
     */
    public boolean isPress() {
        return isDown();
    }

    public boolean isRollOver() {
        return isMove();
    }

    public boolean isRelease() {
        return isUp();
    }

    public boolean isTouchBegin() {
        return isDown();
    }

    public boolean isTouchMove() {
        return isMove();
    }

    public boolean isTouchEnd() {
        return isUp();
    }
}
