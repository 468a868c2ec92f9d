package rs.lib.graphics;

import rs.lib.event.EventDispatcher;

/**
 * A display object that receives the touches on it: onMotion dispatches each TouchEvent.
 */
public abstract class MotionTarget extends DisplayObject {
    /**
     * Each target has its own dispatcher, and its listeners hear each touch.
     */
    public EventDispatcher onMotion = new EventDispatcher();

    /**
     * Told when a gesture that began on the target turns into a drag, so a pending press is
     * dropped.
     */
    public void dragged() {
    }
}
