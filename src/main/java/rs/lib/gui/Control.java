package rs.lib.gui;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.graphics.KeyEvent;
import rs.lib.graphics.TouchEvent;
import rs.lib.ui2.Box;

/**
 * A box that measures itself: an axis with an explicit size (set by setSize) keeps it, an axis
 * without one (NaN) is measured by the control's layout. It can have the focus and tracks whether
 * the last touch on it is inside it.
 */
public class Control extends Box {
	public boolean supportsRtl = false;
	protected float explicitWidth = Float.NaN;
	protected float explicitHeight = Float.NaN;
	protected float actualWidth = Float.NaN;
	protected float actualHeight = Float.NaN;
	/**
	 * True until the first layout and after invalidateAll, so that everything is laid out anew.
	 */
	protected boolean myIsAllInvalid = true;
	protected boolean myIsFocused = false;
	private boolean myIsHit = false;
	private boolean myIsSizingInLayout = false;

	private EventListener hitListener = new EventListener() {
		public void onEvent(Event e) {
			TouchEvent touch = (TouchEvent)e;
			myIsHit = hitTest(touch.getX(), touch.getY());
		}
	};

	public Control() {
		onMotion.add(hitListener);
	}

	/**
	 * Sets the explicit size.
	 */
	@Override
	public void setSize(float width, float height) {
		explicitWidth = width;
		explicitHeight = height;
		setSizeInternal(width, height, true);
	}

	/**
	 * Sets the actual size; returns whether it changed. A layout passes invalidate false, so the
	 * size it finds does not lay the control out again.
	 */
	protected boolean setSizeInternal(float width, float height, boolean invalidate) {
		if (actualWidth == width && actualHeight == height) return false;
		actualWidth = width;
		actualHeight = height;
		myIsSizingInLayout = !invalidate;
		super.setSize(width, height);
		myIsSizingInLayout = false;
		return true;
	}

	@Override
	public void invalidate() {
		if (myIsSizingInLayout) return;
		super.invalidate();
	}

	public void invalidateAll() {
		myIsAllInvalid = true;
		invalidate();
	}

	/**
	 * Lays the control out now if it is invalid.
	 */
	public void validate() {
		apply();
	}

	@Override
	protected void doValidate() {
		boolean laidOut = isContentVisible();
		super.doValidate();
		if (laidOut) myIsAllInvalid = false;
	}

	/**
	 * Whether the point of the last touch on the control is inside it.
	 */
	public boolean isHit() {
		return myIsHit;
	}

	public void setFocused(boolean value) {
		if (myIsFocused == value) return;
		myIsFocused = value;
		invalidateAll();
	}

	/**
	 * Called for the action key while the control has the focus.
	 */
	protected void doKeyAction(KeyEvent event) {
	}
}
