package rs.lib.data;

import rs.lib.thread.ImageCache;
import rs.lib.thread.ThreadController2;

/**
 * Holds data whose changes are validated once, later on the creating thread, however often
 * invalidate() was called before.
 */
public class DataCache<T> {
	private T myData;
	private boolean myIsValidationPending = false;
	private ThreadController2 myThreadController;

	private Runnable myValidate = new Runnable() {
		@Override
		public void run() {
			// Cleared before doValidate, so an invalidate during it posts one more pass.
			myIsValidationPending = false;
			doValidate();
		}
	};

	public DataCache(T data) {
		myData = data;
		// Validation always runs on the constructing thread's controller, whichever thread
		// invalidates.
		myThreadController = ImageCache.getThreadController(Thread.currentThread());
	}

	public T getData() {
		return myData;
	}

	public void invalidate() {
		// Calls before the posted pass runs add nothing.
		if (myIsValidationPending) return;
		myIsValidationPending = true;
		myThreadController.post(myValidate);
	}

	/**
	 * Subclasses override this; by default it does nothing.
	 */
	protected void doValidate() {
	}
}
