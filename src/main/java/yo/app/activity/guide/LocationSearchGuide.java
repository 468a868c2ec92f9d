package yo.app.activity.guide;

import rs.lib.AndroidHost;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.app.App;
import yo.app.view.controls.LocationButtonController;

/**
 * The search for a home, where there is none: the top bar's location button is highlighted and
 * invites a search (LocationButtonController.enterInitialSearch); the guide ends when the user taps
 * it, which opens the search panel.
 */
public class LocationSearchGuide extends Guide {
	private LocationButtonController myButton;

	/**
	 * On the GL thread: the button was tapped.
	 */
	private EventListener onSearchExit = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// Removed at once so that a later tap does not finish the guide again.
			myButton.exitSignal.remove(this);
			// finish() runs on the main thread. The guide may have ended in between, hence the
			// running check.
			AndroidHost.geti().mainThreadController.post(new Runnable() {
				@Override
				public void run() {
					if (running) finish();
				}
			});
		}
	};

	public LocationSearchGuide(GuideManager guideManager) {
		super(guideManager);
	}

	@Override
	protected void onStart() {
		final App app = getAppState();
		app.thread.post(new Runnable() {
			@Override
			public void run() {
				// The post may run after the guide has ended or the app has gone.
				if (!running || app.isDisposed()) return;
				myButton = app.getView().screen.getTopBar().getLocationButtonController();
				myButton.exitSignal.add(onSearchExit);
				myButton.enterInitialSearch();
			}
		});
	}

	@Override
	protected void onFinish() {
		final App app = getAppState();
		app.thread.post(new Runnable() {
			@Override
			public void run() {
				// Null when the guide finished before its start post did anything.
				if (myButton != null) myButton.exitSignal.remove(onSearchExit);
			}
		});
	}
}
