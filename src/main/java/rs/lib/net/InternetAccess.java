/*
 * Holds a process-wide switch that blocks network access, which HttpDownloader and OkHttpStreams
 * check before each request.
 */
package rs.lib.net;

import androidx.annotation.MainThread;

import rs.lib.event.EventDispatcher;

@MainThread
public class InternetAccess {
    public static EventDispatcher dispatcher = new EventDispatcher();
    private static boolean locked;
    private static Object lock = new Object();

    public static void setLocked(boolean value) {
        synchronized(lock) {
            if (locked == value) return;
            locked = value;
        }
        // Listeners are notified outside the lock and only when the value changed.
        dispatcher.dispatchEvent(null);
    }

    public static boolean isLocked() {
        synchronized (lock) {
            return locked;
        }
    }
}
