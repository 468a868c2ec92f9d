package yo.host;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import rs.lib.event.EventDispatcher;

/**
 * Tells whether one of the app's activities is started, so the app is in the foreground. state
 * changes, and onStateChange is dispatched, when the first activity starts and the last stops.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {
	public static final int BACKGROUND = 0;
	public static final int FOREGROUND = 1;

	public EventDispatcher onStateChange = new EventDispatcher();
	public int state = BACKGROUND;
	private int myStartedCount = 0;

	@Override
	public void onActivityStarted(Activity activity) {
		// Every start calls setState, but setState dispatches only when the state actually
		// changes.
		myStartedCount++;
		setState(FOREGROUND);
	}

	@Override
	public void onActivityStopped(Activity activity) {
		// For example, A starts (count 1), B starts (2), then A stops (1): the app stays in the
		// foreground.
		myStartedCount--;
		// Only the stop that brings the count back to zero returns to BACKGROUND.
		if (myStartedCount == 0) setState(BACKGROUND);
	}

	private void setState(int value) {
		if (state == value) return;
		state = value;
		onStateChange.dispatch(null);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
