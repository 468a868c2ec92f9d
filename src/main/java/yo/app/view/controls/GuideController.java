/*
 * Runs a one-shot highlight guide on the landscape button. show pulses the button's up face,
 * places a translated tooltip beside it if a message was set, and starts listening to every stage
 * touch. A press of the guided button runs completeAction (onComplete, or else the owner's
 * organizer action) and finishes with RESULT_DONE, while a touch anywhere else dismisses with
 * RESULT_DISMISSED. finish undoes the show steps, clears the owner's guide slot and dispatches a
 * ButtonGuideEvent on finished. setMessage must be called before show for a tooltip to appear.
 */
package yo.app.view.controls;

import rs.lib.AppUtils;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.graphics.Point2;
import rs.lib.graphics.Rectangle;
import rs.lib.graphics.RootDisplayObject;
import rs.lib.graphics.TouchEvent;
import rs.lib.gui.Button2;
import rs.lib.gui.HighlightBox;
import rs.lib.gui.Tooltip;
import rs.lib.locale.RsLocale;
import rs.lib.ui2.DisplayUtil;

public class GuideController {
	public static int STATE_SHOWING = 1;
	public static int STATE_HIDDEN = 2;
	public static int RESULT_DONE = 1;
	public static int RESULT_DISMISSED = 2;
	/**
	 * When set, runs instead of the owner's organizer action when the guide completes.
	 */
	public Runnable onComplete;
	/**
	 * Carries the controller and its RESULT_ value to listeners of the finished dispatcher.
	 */
	public static class ButtonGuideEvent extends Event {
		public final GuideController controller;
		public final int result;

		public ButtonGuideEvent(GuideController controller, int result) {
			super("buttonGuide");
			this.controller = controller;
			this.result = result;
		}
	}
	
	private String message;
	private Tooltip bubble;
	public EventDispatcher finished = new EventDispatcher();
    private EventListener touchListener = new EventListener() {
		public void onEvent(Event event_) {
			TouchEvent event = (TouchEvent)event_;
			// Touches on the guided button are ignored here; that press reaches completeAction
			// through owner.action instead.
			if(event.target == owner.getButton()) return;
			RootDisplayObject stage = owner.getScreen().stage;
			// Unsubscribes first, so the listener reacts to at most one outside touch.
			if(listening) {
				stage.getTouchManager().onTouch.remove(touchListener);
				listening = false;
			}
			// state starts as STATE_SHOWING and nothing in this class reassigns it, so an outside
			// touch dismisses unless other code has set STATE_HIDDEN, which only hides the bubble
			// and keeps the highlight.
			if(state == STATE_HIDDEN) bubble.setVisible(false);
			else if(state == STATE_SHOWING) dismiss();
			else throw new RuntimeException("Unexpected action");
		}
    };
    private EventListener resizeListener = new EventListener() {
		public void onEvent(Event event) {
			// Shows the tooltip in portrait or on non-phone devices; on a phone in landscape it is
			// hidden, and this is rechecked on each stage size change.
			bubble.setVisible(bubble.stage.isPortrait() || !AppUtils.isPhone);
		}
    };
    private boolean listening;
	private final GuideButtonController owner;
    /**
     * show installs this as owner.action, so the next press of the guided button runs it.
     */
    private Runnable completeAction = new Runnable() {
    	public void run() {
    		if (onComplete != null) onComplete.run();
    		else owner.openOrganizerAction.run();
    		// finish then puts the organizer action back, so later presses open the organizer
    		// directly.
    		finish(RESULT_DONE);
    	}
    };
	public int state = STATE_SHOWING;
	private Point2 anchor = new Point2();
	
	
	public GuideController(GuideButtonController controller) {
		owner = controller;
	}
	
	public void show() {
		// Any earlier guide is dismissed first, since setGuide throws while a guide is still held.
		GuideController previous = owner.getGuide();
		if(previous != null) previous.dismiss();
		owner.setGuide(this);
		owner.action = completeAction;
		Button2 button = owner.getButton();
		((HighlightBox)button.getUpFace()).startHighlight();
		MainScreen screen = owner.getScreen();
		RootDisplayObject stage = screen.stage;
		
		float density = stage.getRenderer().dpiScale;
		if(message != null) {
			bubble = new Tooltip();
			// Caps the tooltip at 300 density-independent units, e.g. 600 px at dpiScale 2.
			bubble.setMaxWidth(300 * density);
			bubble.setText(RsLocale.translate(message));
			screen.addChild(bubble);
			// anchor starts at (0,0) and serves as both input and output, so this writes the
			// button's origin in global coordinates.
			DisplayUtil.localToGlobal(button, anchor, anchor);
			Rectangle anchorBounds = new Rectangle(anchor.x, anchor.y, button.getWidth(), button.getHeight());
			// Anchor is pulled back to the top or left edge when the button lies fully above or left
			// of the screen.
			if(anchorBounds.y + anchorBounds.height < 0) anchorBounds.y = 0 - anchorBounds.height;
			// For example, a 50-wide button at x = -80 has its right edge at -30, so x becomes -50
			// and the bubble targets the screen edge.
			if(anchorBounds.x + anchorBounds.width < 0) anchorBounds.x = 0 - anchorBounds.width;
			bubble.setTargetBounds(anchorBounds);
			bubble.setVisible(stage.isPortrait() || !AppUtils.isPhone);
			stage.onSizeChange.add(resizeListener);
		}
		
		// Touch listening starts even without a message, so an outside touch still dismisses a
		// bubble-less guide.
		listening = true;
		stage.getTouchManager().onTouch.add(touchListener);
	}
	
	/**
	 * The parameter carries a RESULT_ value, not a STATE_ value, and is passed through to the
	 * event.
	 */
	private void finish(int state) {
		owner.action = owner.openOrganizerAction;
		((HighlightBox)owner.getButton().getUpFace()).stopHighlight();
		MainScreen screen = owner.getScreen();
		// bubble stays null when show ran without a message.
		if(bubble != null) screen.removeChild(bubble);
		if(listening) {
			screen.stage.getTouchManager().onTouch.remove(touchListener);
			listening = false;
		}
		screen.stage.onSizeChange.remove(resizeListener);
		// Clearing the owner's slot lets a new guide be set without tripping setGuide's check.
		owner.setGuide(null);
		finished.dispatch(new ButtonGuideEvent(this, state));
	}
	
	public void dismiss() {
		finish(RESULT_DISMISSED);
	}
	
	public void setMessage(String value) {
		message = value;
	}
}
