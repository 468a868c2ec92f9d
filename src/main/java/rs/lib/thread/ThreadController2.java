package rs.lib.thread;

import android.os.Handler;
import android.os.Looper;

import rs.lib.time.TimerQueue;

/**
 * Runs work on one thread that has a Looper.
 */
public class ThreadController2 {
	private final Thread myThread;
	private final Handler myHandler;
	private TimerQueue myTimerQueue;
	/**
	 * Never reset once set.
	 */
	private boolean myIsDisposed = false;

	/**
	 * Made on its own thread, the controller makes its timer queue at once, so that the queue
	 * runs there whichever thread asks for it first.
	 */
	public ThreadController2(Looper looper) {
		myThread = looper.getThread();
		myHandler = new Handler(looper);
		if (Thread.currentThread() == myThread) getTimerQueue();
	}

	public void dispose() {
		myIsDisposed = true;
		// Removes every pending runnable and message of this handler, delayed ones too.
		myHandler.removeCallbacksAndMessages(null);
		if (myTimerQueue != null) {
			myTimerQueue.dispose();
			// Set to null, so a later getTimerQueue would make and start a new queue.
			myTimerQueue = null;
		}
	}

	public boolean isDisposed() {
		return myIsDisposed;
	}

	public Thread getThread() {
		return myThread;
	}

	/**
	 * Runs at once when called on the thread, otherwise posts.
	 */
	public void runOnThread(Runnable r) {
		if (Thread.currentThread() == myThread) {
			// Runs inline even after dispose, unlike post.
			r.run();
			return;
		}
		post(r);
	}

	public void post(Runnable r) {
		// After dispose the runnable is dropped without running and without notice.
		if (myIsDisposed) return;
		myHandler.post(r);
	}

	/**
	 * A running queue of delayed events; create and use it on this controller's thread.
	 */
	public TimerQueue getTimerQueue() {
		if (myTimerQueue == null) {
			myTimerQueue = new TimerQueue();
			myTimerQueue.setRunning(true);
		}
		return myTimerQueue;
	}

	/**
	 * Throws when called off this controller's thread.
	 */
	public void checkThread() {
		if (Thread.currentThread() != myThread) {
			throw new RuntimeException("Wrong thread, current=" + Thread.currentThread() + ", expected=" + myThread);
		}
	}

	/**
	 * The same as runOnThread.
	 */
	public void runOrPost(Runnable r) {
		runOnThread(r);
	}

	/**
	 * Always posts, even when called on this thread.
	 */
	public void queueEvent(Runnable r) {
		post(r);
	}

	public void invokeLater(Runnable r) {
		post(r);
	}

	public void postDelayed(Runnable r, long delayMs) {
		if (myIsDisposed) return;
		// The delay counts on the uptime clock; as with post, nothing is queued after dispose.
		myHandler.postDelayed(r, delayMs);
	}
}
