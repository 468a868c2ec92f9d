package rs.lib.thread;

import android.opengl.GLSurfaceView;
import android.os.HandlerThread;

/**
 * The controller of a GL view's render thread, on which the view's renderer and the work posted
 * for it run. Stand-in: a GLSurfaceView gets no surface here, so its own GL thread never
 * renders; the controller runs a thread of its own for the view instead, ended by dispose().
 */
public class GlThreadController extends ThreadController2 {
	private final HandlerThread myHandlerThread;

	public GlThreadController(GLSurfaceView view) {
		// The thread is started in a static helper because super needs its Looper, and getLooper
		// gives null for a thread that has not started.
		this(startThread("GL " + view.getClass().getSimpleName()));
	}

	private GlThreadController(HandlerThread thread) {
		// getLooper waits until the new thread has prepared its Looper.
		super(thread.getLooper());
		myHandlerThread = thread;
	}

	private static HandlerThread startThread(String name) {
		HandlerThread thread = new HandlerThread(name);
		thread.start();
		return thread;
	}

	@Override
	public void dispose() {
		super.dispose();
		// super has already removed this handler's messages; quitSafely runs what is already due
		// and then ends the thread.
		myHandlerThread.quitSafely();
	}
}
