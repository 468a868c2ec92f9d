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

	private Activity myActivity;
	private AppPromo myAppPromo;
	private UnlockListener myUnlockListener;
	private AdListener myAdListener;
	private boolean myIsPaused = false;
	private boolean myIsDisposed = false;

	public interface UnlockListener {
		void onUnlock(String landscapeId);
	}

	public interface AdListener {
		void onAdStart();

		void onAdEnd();
	}

	public AdController(Activity activity) {
		myActivity = activity;
	}

	public AdController(Activity activity, AppPromo appPromo) {
		this(activity);
		myAppPromo = appPromo;
	}

	public void setUnlockListener(UnlockListener listener) {
		myUnlockListener = listener;
	}

	public void setAdListener(AdListener listener) {
		myAdListener = listener;
	}

	/**
	 * Would load the video ahead; there is none to load.
	 */
	public void init(boolean preload) {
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
		Log2.log("AdController.cancel()");
	}

	public void onPause() {
		myIsPaused = true;
	}

	public void onResume() {
		myIsPaused = false;
	}

	public void dispose() {
		myIsDisposed = true;
		myUnlockListener = null;
		myAdListener = null;
		myAppPromo = null;
		myActivity = null;
	}
}
