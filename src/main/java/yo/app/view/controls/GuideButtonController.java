/*
 * Wires the toolbar's left button as the landscape button and lets an optional GuideController
 * temporarily take over what a press does. A press logs an analytics event, posts an edition
 * callback to the main thread, then runs whatever Runnable is held in action. By default that
 * Runnable posts the opening of the landscape organizer; an active guide swaps in its own
 * completion action and restores the default when it finishes. The controller holds at most one
 * guide at a time, and detach dismisses it.
 */
package yo.app.view.controls;

import com.google.android.gms.analytics.HitBuilders;

import rs.lib.AndroidHost;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.graphics.Sprite;
import rs.lib.gui.Button2;
import rs.lib.texture.TextureAtlas;
import yo.app.activity.MainFragment;
import yo.host.Host;
import yo.host.model.provider.EditionHelper;
import yo.lib.YoStageContext;

public class GuideButtonController {
	private GuideController guide;
    /**
     * The tracker send and the posted edition callback come before action runs, so both fire
     * whether or not a guide has replaced action.
     */
    private EventListener clickListener = new EventListener() {
		public void onEvent(Event event) {
	    	Host.getInstance().getFirebaseTracker().send(new HitBuilders.EventBuilder().setCategory("action").setAction("landscape_july_2017").setLabel("button").build());
			AndroidHost.getInstance().mainThreadController.post(new Runnable() {
				public void run() {
					// The app may already be disposed when the posted runnable reaches the main
					// thread, so the runnable returns without doing anything.
					if(host.getApp().isDisposed()) return;
					EditionHelper.onLandscapeButtonClick();
				}
			});
			action.run();
		}
    	
    };
	
    public Runnable openOrganizerAction = new Runnable() {
		public void run() {
			AndroidHost.getInstance().mainThreadController.post(new Runnable() {
				public void run() {
					if(host.getApp().isDisposed()) return;
					((MainFragment)host.getApp().getFragment()).openLandscapeOrganizer(null);
				}
			});
		}
    };

    /**
     * GuideController.show replaces this and its finish puts openOrganizerAction back; it is read
     * on each press, so a swap takes effect on the next press.
     */
    public Runnable action = openOrganizerAction;
    private GuideHost host;

	public GuideButtonController(GuideHost host) {
		this.host = host;
	}
	
	public void attach() {
		float density = host.getApp().getView().screen.stage.getRenderer().dpiScale;
		TextureAtlas atlas = YoStageContext.getInstance().uiAtlas;
		Button2 button = host.getToolbar().leftButton;
		// In mode 2 the button is hidden, but it is still styled and wired below.
		if (host.getApp().getMode() == 2) {
			button.setVisible(false);
		}
		// Padding is given in density-independent units and scaled by the renderer's dpi scale.
		button.setPaddingLeft(host.buttonPadding * density);
		button.setPaddingRight(host.buttonPadding * density);
		
		button.setWidth(host.getToolbar().buttonSize);
		button.setIcon(new Sprite(atlas.getTexture("landscape")));
		button.setAlphaStyle("alpha");
		button.onPress.add(clickListener);
	}
	
	public Button2 getButton() {
		return host.getToolbar().leftButton;
	}
	
	public MainScreen getScreen() {
		return host.getApp().getView().screen;
	}

	/**
	 * Dismissing goes through GuideController.finish, which already calls setGuide(null); the
	 * assignment here leaves the slot cleared either way.
	 */
	public void detach() {
		if(guide != null) {
			guide.dismiss();
			guide = null;
		}
	}
	
	public void setGuide(GuideController controller) {
		// A second non-null guide while one is held throws, and null always clears the slot;
		// GuideController.show dismisses any previous guide first to respect this.
		if(controller != null && guide != null) throw new RuntimeException("myGuideController is already set");
		guide = controller;
	}
	
	public GuideController getGuide() {
		return guide;
	}
}
