package yo.app.view.controls;

import rs.lib.AndroidHost;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.app.App;

/**
 * The main screen's top bar: the toolbar row with the landscape button at its start, the location
 * button as its title and the menu button at its end. attach() sets up the buttons before the row
 * goes on the screen. The landscape button opens the landscape organizer, unless a guide leads
 * the user to it (GuideButtonView).
 */
public class GuideHost {
	/**
	 * The landscape button's side padding and the menu button's side margins, in dp.
	 */
	public float buttonPadding = 8;
	public float margin = 0;

	private final App myApp;
	private final ToolbarRow myToolbar;
	private MenuButtonController myMenuButtonController;
	private GuideButtonView myLandscapeButton;
	private LocationButtonController myLocationButtonController;

	/**
	 * A tap on the location button opens the search panel, on the main thread.
	 */
	private EventListener onLocationButtonExit = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// The exit comes on the GL thread, and the panel opens on the main thread.
			AndroidHost.getInstance().mainThreadController.post(new Runnable() {
				@Override
				public void run() {
					// The app may be gone by the time the post runs.
					if (myApp.isDisposed()) return;
					myApp.getFragment().openLocationSearchPanel();
				}
			});
		}
	};

	public GuideHost(App app) {
		myApp = app;
		myToolbar = new ToolbarRow(app);
		// init() runs here, so the toolbar exists before attach() sets its title and height.
		myToolbar.init();
	}

	public void attach() {
		myLandscapeButton = new GuideButtonView(this);
		myLandscapeButton.attach();
		myMenuButtonController = new MenuButtonController(this);
		myMenuButtonController.init();
		myLocationButtonController = new LocationButtonController(myApp, myToolbar);
		myToolbar.setTitle(myLocationButtonController.getButton());
		myLocationButtonController.exitSignal.add(onLocationButtonExit);
		// One button high, whatever the title's height.
		myToolbar.setHeight(myToolbar.buttonSize);
	}

	public void dispose() {
		// Only after attach(): the controllers are null before it.
		myLocationButtonController.exitSignal.remove(onLocationButtonExit);
		myLocationButtonController.dispose();
		myMenuButtonController.dispose();
		myLandscapeButton.detach();
	}

	public App getApp() {
		return myApp;
	}

	public ToolbarRow getToolbar() {
		return myToolbar;
	}

	public GuideButtonView getLandscapeButton() {
		return myLandscapeButton;
	}

	public LocationButtonController getLocationButtonController() {
		return myLocationButtonController;
	}
}
