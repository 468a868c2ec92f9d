/*
 * Turns touch sequences on a container into taps. A down records the start point, and a move past
 * the touch slop on either axis marks a drag. An up without a drag then calls the handler. attach
 * must come before detach.
 */
package rs.lib.ui2;

import android.view.MotionEvent;

import rs.lib.AppUtils;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.graphics.DisplayObjectContainer;
import rs.lib.graphics.Point2;
import rs.lib.graphics.TouchEvent;

public class TapDetector {
    private DisplayObjectContainer target;
    private TapHandler handler;
    public boolean consumeTaps = true;

    private Point2 dragStart;


    private boolean dragged;
    private EventListener motionListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            handleMotion((TouchEvent) e);
        }
    };

    public void attach (DisplayObjectContainer target, TapHandler handler) {
        this.target = target;
        this.target.onMotion.add(motionListener);
        this.handler = handler;
    }

    public void detach () {
        // Throws when not attached; after detach the detector can be attached again.
        if (target == null) throw new RuntimeException("TapListener is not added yet");
        target.onMotion.remove(motionListener);
        handler = null;
        target = null;
    }

    private void handleMotion (TouchEvent motion) {
        // Every motion is marked consumed, including ones that end in a drag.
        motion.consumed = true;
        switch (motion.getAction()) {
            case MotionEvent.ACTION_DOWN:
                dragStart = new Point2(motion.getX(), motion.getY());
                dragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragStart == null) {
                    Log2.error("ACTION_MOVE, myDragStartPoint is null");
                    return;
                }
                int limit = AppUtils.touchSlop;
                // Example with a slop of 8 and a down at (10,10): a move to (19,10) gives 9 > 8
                // and counts as a drag, while (18,10) gives 8 and the gesture is still a tap.
                if (Math.abs(dragStart.x - motion.getX()) > limit || Math.abs(dragStart.y - motion.getY()) > limit) {
                    dragged = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Cleared on up, so a move without a fresh down is logged and ignored.
                dragStart = null;
                if (dragged) return;
                // With consumeTaps set, the up that completes a tap is passed on unconsumed.
                if (consumeTaps) motion.consumed = false;
                dispatchTap(motion);
                break;
        }
    }

    private void dispatchTap(TouchEvent motion) {
        handler.handle(motion);
    }

    public interface TapHandler {
        void handle (TouchEvent motion);
    }
}
