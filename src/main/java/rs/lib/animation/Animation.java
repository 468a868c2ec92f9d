package rs.lib.animation;

import java.util.ArrayList;

/**
 * Something that runs over time and tells its listeners when it starts, ends, is cancelled or
 * repeats.
 */
public abstract class Animation {
	public interface Listener {
		void onStart(Animation animation);

		void onEnd(Animation animation);

		void onCancel(Animation animation);

		void onRepeat(Animation animation);
	}

	/**
	 * Called in the order added. A listener added twice is called twice.
	 */
	protected final ArrayList<Listener> myListeners = new ArrayList<Listener>();

	public void addListener(Listener listener) {
		myListeners.add(listener);
	}
}
