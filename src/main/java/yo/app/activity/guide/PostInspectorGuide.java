package yo.app.activity.guide;

import rs.lib.AndroidHost;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.graphics.Rectangle;
import rs.lib.gui.Tooltip;
import rs.lib.locale.RsLocale;

import yo.app.App;
import yo.app.view.controls.MainScreen;
import yo.host.model.provider.EditionHelper;

/**
 * The hint after the inspector opened: after 5 s without touches, a tooltip under the open
 * inspector tells how it closes; the guide ends when the inspector closes. Where the inspector has
 * been shown and is closed before the hint shows, the guide is skipped.
 */
public class PostInspectorGuide extends TimedGuide {
	private InspectorController myInspector;
	private Tooltip myTooltip;
	private boolean myIsShown = false;

	/**
	 * On the GL thread.
	 */
	private EventListener onInspectorClose = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// Removed at once; onFinish removes it too, for a close that never came.
			myInspector.onClose.remove(this);
			AndroidHost.geti().mainThreadController.post(new Runnable() {
				@Override
				public void run() {
					if (!running) return;
					// The inspector closed before the tooltip was launched, so the hint counts as
					// skipped.
					if (!myIsShown) EditionHelper.setPostInspectorGuideSkipped(true);
					finish();
				}
			});
		}
	};

	public PostInspectorGuide(GuideManager guideManager) {
		super(guideManager);
	}

	@Override
	protected void onStart() {
		// GuideManager starts it also as the inspector's guide is cancelled when the screen goes
		if (isDestroyRequested()) return;
		final App app = getAppState();
		myInspector = app.getScreens().getInspector();
		if (!myInspector.isOpen()) {
			// once the inspector has been shown, it was closed before the hint
			if (EditionHelper.isInspectorGuideSeen()) EditionHelper.setPostInspectorGuideSkipped(true);
			finishLater();
			return;
		}
		// Listened to before super.onStart(), so a close before the launch also ends the guide, as
		// skipped.
		myInspector.onClose.add(onInspectorClose);
		super.onStart();
	}

	@Override
	protected void onLaunch() {
		myIsShown = true;
		// Seen at launch, even if the inspector closes before the tooltip is added on the GL
		// thread.
		EditionHelper.setPostInspectorGuideSeen(true);
		final App app = getAppState();
		app.thread.post(new Runnable() {
			@Override
			public void run() {
				// The inspector may have closed between the launch and this post.
				if (!running || app.isDisposed() || !myInspector.isOpen()) return;
				MainScreen screen = app.getScreens();
				myTooltip = new Tooltip();
				// At most 300 dp wide: 600 px at a dpiScale of 2.
				myTooltip.setMaxWidth(300 * screen.stage.getRenderer().dpiScale);
				myTooltip.setText(RsLocale.translate("Tap the screen to close the weather details"));
				screen.addChild(myTooltip);
				myTooltip.setTargetBounds(myInspector.getBounds());
			}
		});
	}

	@Override
	protected void onFinish() {
		super.onFinish();
		final App app = getAppState();
		app.thread.post(new Runnable() {
			@Override
			public void run() {
				// myInspector is null when onStart returned early on a destroy request.
				if (myInspector != null) myInspector.onClose.remove(onInspectorClose);
				if (myTooltip == null) return;
				myTooltip.parent.removeChild(myTooltip);
				myTooltip.dispose();
				myTooltip = null;
			}
		});
	}
}
