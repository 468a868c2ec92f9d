package rs.lib.gui;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.graphics.KeyEvent;
import rs.lib.graphics.RootDisplayObject;
import rs.lib.graphics.TouchEvent;
import rs.lib.ui2.Box;

/**
 * A box that measures itself: an axis with an explicit size (set by setSize) keeps it, an axis
 * without one (NaN) is measured by the control's layout, at least its minimum size. It can have
 * the focus and tracks whether the last touch on it is inside it. It is initialised once, at
 * init() or when it first joins a stage: the theme of its stage (off a stage, of the stage made
 * last) styles it, then doInit() builds its content.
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
	/**
	 * True when the size changed since the last layout.
	 */
	protected boolean myIsSizeInvalid = true;
	protected boolean myIsFocused = false;
	/**
	 * The least size of the area that takes the control's touches.
	 */
	public float minTouchWidth = 0;
	public float minTouchHeight = 0;
	private float myMinWidth = 0;
	private float myMinHeight = 0;
	private boolean myIsFocusable = false;
	private boolean myIsInitialised = false;
	private boolean myIsThemePending = false;
	private boolean myIsHit = false;
	private boolean myIsSizingInLayout = false;
	private EventDispatcher myOnAddedToStage;
	/**
	 * Space before and after the control in a row, from its start to its end side.
	 */
	protected float myMarginStart = 0;
	protected float myMarginEnd = 0;

	private EventListener hitListener = new EventListener() {
		public void onEvent(Event e) {
			TouchEvent touch = (TouchEvent)e;
			// Updated on every motion, so after a release it tells whether the finger was lifted
			// inside the control.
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
		// The minimum wins even over an explicit size: setSize(10, 10) with a minimum width of 40
		// gives a width of 40.
		width = Math.max(width, myMinWidth);
		height = Math.max(height, myMinHeight);
		// An unchanged size returns false and does not mark the size invalid.
		if (actualWidth == width && actualHeight == height) return false;
		myIsSizeInvalid = true;
		actualWidth = width;
		actualHeight = height;
		// While this is set, invalidate() calls raised by super.setSize are dropped, so a layout's
		// own resize does not schedule another layout.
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
		// Read before super.doValidate. The flags are cleared only if the content was visible
		// then, so a control validated while hidden keeps them set.
		boolean laidOut = isContentVisible();
		super.doValidate();
		if (!laidOut) return;
		myIsAllInvalid = false;
		myIsSizeInvalid = false;
	}

	public void init() {
		// Runs once; later calls, including on joining a stage again, do nothing.
		if (myIsInitialised) return;
		myIsInitialised = true;
		applyTheme();
		doInit();
	}

	protected void doInit() {
	}

	/**
	 * Without a theme yet the styling waits until the control joins a stage.
	 */
	private void applyTheme() {
		RootDisplayObject root = stage != null ? stage : RootDisplayObject.getInstance();
		Theme theme = root == null ? null : root.getRenderer().theme;
		// Pending only when there is neither a theme nor a stage; a control already on a stage
		// that has no theme is not tried again.
		myIsThemePending = theme == null && stage == null;
		if (theme != null) theme.apply(this);
	}

	@Override
	protected void doStageAdded() {
		// init() styles the control itself, so a pending theme is retried only for a control
		// initialised earlier off a stage.
		if (!myIsInitialised) init();
		else if (myIsThemePending) applyTheme();
		super.doStageAdded();
		// Fired after the styling and after super.doStageAdded.
		if (myOnAddedToStage != null) myOnAddedToStage.dispatch(null);
	}

	/**
	 * Told each time the control joins a stage, once it is styled.
	 */
	public EventDispatcher getOnAddedToStage() {
		// Created on first request, so a control nobody listens to keeps no dispatcher.
		if (myOnAddedToStage == null) myOnAddedToStage = new EventDispatcher();
		return myOnAddedToStage;
	}

	public void setMarginStart(float value) {
		myMarginStart = value;
		invalidate();
	}

	public void setMarginEnd(float value) {
		myMarginEnd = value;
		invalidate();
	}

	public void setMinWidth(float value) {
		myMinWidth = value;
		invalidate();
	}

	public void setMinHeight(float value) {
		myMinHeight = value;
		invalidate();
	}

	/**
	 * Whether the point of the last touch on the control is inside it.
	 */
	public boolean isHit() {
		return myIsHit;
	}

	/**
	 * The stage's focus manager moves the key focus between focusable controls.
	 */
	public void setFocusable(boolean value) {
		myIsFocusable = value;
	}

	public boolean isFocusable() {
		return myIsFocusable;
	}

	public void setFocused(boolean value) {
		if (myIsFocused == value) return;
		myIsFocused = value;
		// The focus manager is told only while the control is on a stage; off a stage only the
		// flag changes.
		if (stage != null) stage.getRenderer().getFocusManager().onFocusChange(this, value);
		invalidateAll();
	}

	public boolean isFocused() {
		return myIsFocused;
	}

	/**
	 * Called for the action key while the control has the focus.
	 */
	protected void doKeyAction(KeyEvent event) {
	}
}
