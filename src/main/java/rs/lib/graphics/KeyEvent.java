/*
 * Wraps a platform key event as an Event of type "key", with a consumed flag that starts false for
 * handlers to set.
 */
package rs.lib.graphics;

import rs.lib.event.Event;

/**
 * A key press sent to the focused control.
 */
public class KeyEvent extends Event {
    public boolean consumed = false;
    private final android.view.KeyEvent myNativeEvent;

    public KeyEvent(android.view.KeyEvent nativeEvent) {
        super("key");
        myNativeEvent = nativeEvent;
    }

    public android.view.KeyEvent getNativeEvent() {
        return myNativeEvent;
    }
}
