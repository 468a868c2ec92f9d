package rs.lib.gui;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.ui2.LayoutUtils;
import rs.lib.util.Timer;

/**
 * A skinned control around its content control, or around its own children when it has none. An
 * axis without an explicit size takes the content's size and the padding; doContentLayout()
 * places the children. Its alpha can glide to a target, and it hides at 0. A change of its
 * visibility is told by onVisibleChange.
 */
public class Container extends SkinnedControl {
	private static final float FADE_MS = 300;

	public EventDispatcher onVisibleChange = new EventDispatcher();
	public float paddingLeft = 0;
	public float paddingTop = 0;
	public float paddingRight = 0;
	public float paddingBottom = 0;
	protected boolean myIsPressed = false;

	private Control myContentControl;
	private float myTargetAlpha = Float.NaN;
	private Timer myFadeTimer;
	private long myFadeTime;

	private EventListener fadeTick = new EventListener() {
		public void onEvent(Event e) {
			long now = System.currentTimeMillis();
			// Alpha moves by elapsed time, not by ticks. A 150 ms gap moves it by 0.5, so a full
			// fade from 0 to 1 takes 300 ms whatever the timer's rate.
			float step = (now - myFadeTime) / FADE_MS;
			myFadeTime = now;
			float alpha = getAlpha();
			// Clamped at the target, so a long gap cannot overshoot it.
			alpha = alpha < myTargetAlpha ? Math.min(myTargetAlpha, alpha + step) : Math.max(myTargetAlpha, alpha - step);
			setAlpha(alpha);
			if (alpha != myTargetAlpha) return;
			myFadeTimer.stop();
			// The container hides only when a fade lands on exactly 0; a fade to any other value
			// leaves it shown.
			if (alpha == 0) setVisible(false);
		}
	};

	public Container() {
		this(null);
	}

	public Container(Control content) {
		super(content);
		myContentControl = content;
	}

	public Control getContent() {
		return myContentControl;
	}

	@Override
	public void setVisible(boolean value) {
		// Compared before super.setVisible, so onVisibleChange fires only on a real change.
		boolean changed = isVisible() != value;
		super.setVisible(value);
		if (changed) onVisibleChange.dispatch(null);
	}

	public void setPressed(boolean value) {
		myIsPressed = value;
	}

	/**
	 * The alpha glides to value, a full fade in 0.3 s.
	 */
	public void setTargetAlpha(float value) {
		// A repeat call does nothing, unless an earlier fade to the same target stopped short of
		// it; then the fade resumes.
		if (myTargetAlpha == value && (myFadeTimer == null || myFadeTimer.isRunning() || getAlpha() == value)) return;
		myTargetAlpha = value;
		if (getAlpha() == value) return;
		if (myFadeTimer == null) {
			myFadeTimer = new Timer(16);
			myFadeTimer.onTick.add(fadeTick);
		}
		myFadeTime = System.currentTimeMillis();
		// Shown at the start of a fade in, so the rise can be seen; a fade out hides only at its
		// end.
		if (value > 0) setVisible(true);
		myFadeTimer.start();
	}

	@Override
	protected void doLayout() {
		if (myIsInvalidSkin) updateSkin();
		Control content = myContentControl;
		if (content != null) {
			content.validate();
			// Padding is added only when the size comes from the content; an explicit width is
			// used as it is.
			float w = Float.isNaN(explicitWidth) ? content.getWidth() + paddingLeft + paddingRight : explicitWidth;
			float h = Float.isNaN(explicitHeight) ? content.getHeight() + paddingTop + paddingBottom : explicitHeight;
			setSizeInternal(w, h, false);
			content.setX(paddingLeft);
			content.setY(paddingTop);
		}
		doContentLayout();
		if (mySkin != null) LayoutUtils.fitTo(mySkin, getWidth(), getHeight());
	}

	protected void doContentLayout() {
	}

	@Override
	protected void doDispose() {
		if (myFadeTimer != null) myFadeTimer.stop();
		super.doDispose();
	}
}
