package yo.app.activity.guide;

import rs.lib.AppUtils;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.graphics.MotionEvent;
import rs.lib.graphics.Rectangle;

import yo.app.view.controls.MainScreen;
import yo.host.model.provider.EditionHelper;
import yo.lib.ui.inspector.classic.ClassicInspector;
import yo.lib.ui.inspector.phone.PhoneInspector;

/**
 * The weather inspector of the main screen, on its GL thread: open() shows the weather details of
 * the moment shown (PhoneInspector on a phone, ClassicInspector on a tablet) over the scene, under
 * the top bar; the next press on the screen closes it. onOpen and onClose tell of it. Once opened,
 * the guide that opens it for the user is not needed (EditionHelper.isInspectorGuideSeen).
 */
public class InspectorController {
	public EventDispatcher onOpen = new EventDispatcher();
	public EventDispatcher onClose = new EventDispatcher();
	private final MainScreen myScreen;
	private ClassicInspector myInspector;

	private EventListener onTouch = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// Only a press closes it; moves and releases do not. A press on the inspector itself
			// closes it as well.
			if (((MotionEvent)event).isPress()) close();
		}
	};

	private EventListener onResize = new EventListener() {
		@Override
		public void onEvent(Event event) {
			layout();
		}
	};

	public InspectorController(MainScreen screen) {
		myScreen = screen;
	}

	public void open() {
		// A second open() while it is open makes no new inspector and only dispatches onOpen
		// again.
		if (myInspector == null) {
			myInspector = AppUtils.isPhone ? new PhoneInspector(myScreen.getApp().getModel().getMomentModel()) : new ClassicInspector(myScreen.getApp().getModel().getMomentModel());
			myInspector.name = "background";
			myScreen.addChild(myInspector);
			myInspector.onResize.add(onResize);
			myScreen.stage.getTouchManager().onTouch.add(onTouch);
			// Validated before layout() so that its width is known for centring.
			myInspector.validate();
			layout();
			EditionHelper.setInspectorGuideSeen(true);
		}
		onOpen.dispatch(null);
	}

	public boolean isOpen() {
		return myInspector != null;
	}

	/**
	 * Where the open inspector is on the screen.
	 */
	public Rectangle getBounds() {
		// Only while open: after close() myInspector is null and this throws.
		return new Rectangle(myInspector.getX(), myInspector.getY(), myInspector.getWidth(), myInspector.getHeight());
	}

	public void close() {
		if (myInspector == null) return;
		// The screen may have left the stage by now; the touch listener is then not removed here.
		if (myScreen.stage != null) myScreen.stage.getTouchManager().onTouch.remove(onTouch);
		myInspector.onResize.remove(onResize);
		myScreen.removeChild(myInspector);
		myInspector.dispose();
		myInspector = null;
		// onClose fires only when an open inspector closes. A close() on a closed one says
		// nothing.
		onClose.dispatch(null);
	}

	public void dispose() {
		// Closing first lets the onClose listeners hear it before they are removed.
		close();
		onOpen.removeAll();
		onClose.removeAll();
	}

	/**
	 * In the middle, under the top bar.
	 */
	private void layout() {
		// With no top bar yet, the inspector sits sideMargin from the top.
		float top = myScreen.getTopBar() == null ? 0 : myScreen.getTopBar().getToolbar().getHeight();
		// Centred and rounded down to a whole pixel: a screen of 1080 and an inspector of 601 give
		// x = 239.
		myInspector.setX((float)Math.floor((myScreen.getWidth() - myInspector.getWidth()) / 2));
		myInspector.setY(top + myScreen.sideMargin);
	}
}
