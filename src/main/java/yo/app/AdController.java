package yo.app;

import android.app.Activity;

import rs.lib.Log2;

/**
 * Shows a rewarded video that unlocks a landscape for a while. This build shows no ad: none is
 * loaded, so showAd() starts nothing and no landscape is ever unlocked through it.
 */
public class AdController {
	/**
	 * How long the video is watched.
	 */
	public static final long WATCH_DURATION_MS = 30000;

	/**
	 * Set by dispose; showAd then returns without logging.
	 */
	private boolean myIsDisposed = false;

	public interface UnlockListener {
		void onUnlock(String landscapeId);
	}

	public interface AdListener {
		void onAdStart();

		void onAdEnd();
	}

	/**
	 * Nothing is kept from the activity.
	 */
	public AdController(Activity activity) {
	}

	public AdController(Activity activity, AppPromo appPromo) {
	}

	/**
	 * No video ends, so the listener is never told.
	 */
	public void setUnlockListener(UnlockListener listener) {
	}

	/**
	 * No video starts, so the listener is never told.
	 */
	public void setAdListener(AdListener listener) {
	}

	/**
	 * Would load the video ahead; there is none to load.
	 */
	public void init(boolean preload) {
		// Only logs; no video is requested, whatever preload says.
		Log2.log("AdController.init(), preload=" + preload + ", no ad in this build");
	}

	/**
	 * Would play the video and unlock the landscape at its end; there is no video, so neither
	 * listener is told anything.
	 */
	public void showAd(String landscapeId) {
		if (myIsDisposed) return;
		Log2.log("AdController.showAd(), no ad to show, landscapeId=" + landscapeId);
	}

	public void cancel() {
		// Only logs; there is no playback to stop.
		Log2.log("AdController.cancel()");
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void dispose() {
		// Only marks the controller; there is nothing to release.
		myIsDisposed = true;
	}
}
