package rs.lib.thread;

import android.os.Looper;

import java.util.HashMap;

/**
 * The registry of thread controllers, one for each thread with a Looper that asked for one.
 */
public class ImageCache {
	/**
	 * Keyed by thread. Entries are never removed, so a disposed controller is still returned for
	 * its thread.
	 */
	private static final HashMap<Thread, ThreadController2> ourControllers = new HashMap<Thread, ThreadController2>();
	private static final ImageCache ourInstance = new ImageCache();

	public static ImageCache getInstance() {
		return ourInstance;
	}

	/**
	 * The calling thread's controller, as getController().
	 */
	public ThreadController2 getThreadController() {
		// Not synchronized itself; getController goes through the synchronized lookup.
		return getController();
	}

	/**
	 * The controller of the given thread; one is made for the calling thread when it has a Looper.
	 */
	public static synchronized ThreadController2 getThreadController(Thread thread) {
		ThreadController2 controller = ourControllers.get(thread);
		// A controller is made only for the calling thread, since Looper.myLooper describes only
		// that thread; any other thread without one gets null.
		if (controller == null && thread == Thread.currentThread() && Looper.myLooper() != null) {
			// Made on its own thread, so the constructor also starts its timer queue.
			controller = new ThreadController2(Looper.myLooper());
			ourControllers.put(thread, controller);
		}
		return controller;
	}

	public static ThreadController2 getController() {
		return getThreadController(Thread.currentThread());
	}

	public static synchronized ThreadController2 getMainController() {
		Looper looper = Looper.getMainLooper();
		// May be made from any thread; made off the main thread, it gets no timer queue until one
		// is asked for.
		ThreadController2 controller = ourControllers.get(looper.getThread());
		if (controller == null) {
			controller = new ThreadController2(looper);
			ourControllers.put(looper.getThread(), controller);
		}
		return controller;
	}
}
