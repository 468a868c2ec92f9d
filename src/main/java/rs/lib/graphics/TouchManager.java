package rs.lib.graphics;

import rs.lib.AppUtils;
import rs.lib.event.EventDispatcher;

/**
 * The touches of a stage: each one is told by onTouch, with the object it goes to as its target; a
 * press goes to the top interactive object under it, which also gets the moves and the release
 * that follow.
 */
public class TouchManager {
    public final EventDispatcher onTouch = new EventDispatcher();
    private final RootDisplayObject myStage;
    private MotionTarget myTarget;
    private float myPressX;
    private float myPressY;
    private boolean myIsTap = false;

    TouchManager(RootDisplayObject stage) {
        myStage = stage;
    }

    /**
     * A press records its point and picks the target; every later event goes to that same target
     * until a release or cancel clears it.
     */
    public void dispatch(android.view.MotionEvent motion, long time) {
        MotionEvent event = new MotionEvent(motion, time);
        if (event.isPress()) {
            myPressX = event.getX();
            myPressY = event.getY();
            myIsTap = true;
        } else if (Math.abs(event.getX() - myPressX) > AppUtils.touchSlop || Math.abs(event.getY() - myPressY) > AppUtils.touchSlop) {
            myIsTap = false;
        }
        // Only a release can carry the tap flag; presses and moves never do.
        event.tap = myIsTap && event.isRelease();
        if (event.isPress()) {
            DisplayObject hit = hitTest(event.getX(), event.getY());
            // A hit that is not a MotionTarget leaves the touch with no target, though onTouch
            // still hears it.
            myTarget = hit instanceof MotionTarget ? (MotionTarget) hit : null;
        }
        MotionTarget target = myTarget;
        event.target = target;
        onTouch.dispatch(event);
        if (target == null) return;
        target.onMotion.dispatch(event);
        // A cancel also ends the gesture, so the next press picks a new target.
        if (event.isRelease() || event.getAction() == android.view.MotionEvent.ACTION_CANCEL) myTarget = null;
    }

    /**
     * The top shown interactive object under the stage point, null when none is.
     */
    public DisplayObject hitTest(float x, float y) {
        return findHit(myStage, x, y);
    }

    private static DisplayObject findHit(DisplayObject object, float x, float y) {
        if (!object.isVisible()) return null;
        if (object instanceof DisplayObjectContainer) {
            DisplayObjectContainer container = (DisplayObjectContainer) object;
            // Children are tried last to first, so the one drawn on top wins; a hidden container
            // hides its whole subtree.
            for (int i = container.children.size() - 1; i >= 0; i--) {
                DisplayObject hit = findHit(container.getChildAt(i), x, y);
                if (hit != null) return hit;
            }
        }
        return object.isInteractive() && object.hitTest(x, y) ? object : null;
    }
}
