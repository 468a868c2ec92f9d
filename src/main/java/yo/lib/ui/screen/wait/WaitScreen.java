/*
 * Draws a full-stage overlay on a solid background that hosts one WaitScreenPage, fades itself in
 * and out with a timer, and reports completion. updatePageAttach adds and attaches the page only
 * while the screen is visible and has a parent. setTask passes the task to the page and watches
 * for it to finish. validateComplete combines task and page state and fires onCompleteChange when
 * it changes. fadeIn and fadeOut store a caller callback and a handler for the direction; fadeTo
 * starts the timer that drives tick until completeFade, and cancelFade reports false.
 */
package yo.lib.ui.screen.wait;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.graphics.TextStyle;
import rs.lib.graphics.Rectangle;
import rs.lib.task.Task;
import rs.lib.ui2.Box;
import rs.lib.util.Timer;

import yo.lib.model.location.LocationManager;

public class WaitScreen extends Box {
	private static final int BACKGROUND = 0x142637;
	public TextStyle smallFontStyle;
	public TextStyle mediumFontStyle;
	public TextStyle temperatureFontStyle;
	private Rectangle myBackground;

	public EventDispatcher onCompleteChange;
	public EventDispatcher onVisibleChange;
	private ProgressWaitPage myProgressPage;
	private Timer myTimer;
	/**
	 * Length of a full fade in seconds; 0.4 means 400 ms from start alpha to finish alpha.
	 */
	public float fadeIntervalSec = 0.4f;
	private boolean myIsFadePending = false;
	private long myStartMs = 0;
	private float myStartAlpha = 0.0F;
	private float myFinishAlpha = 0.0F;
	private Task myTask;
	private LocationManager myLocationManager;
	/**
	 * When set, every alpha is scaled by 0.8, so even full fade-in stays partly see-through.
	 */
	public static boolean DEBUG_TRANSPARENT = false;
	private WaitScreenPage myPage;
	private boolean myIsComplete;

	private EventListener tick = new EventListener() {

		@Override
		public void onEvent(Event e) {
            // Linear fade from elapsed time. Example: 200 ms of 400 gives dt 0.5, so alpha 0.5
            // going 0 to 1; 450 ms gives dt 1.125, clamped to 1, which ends the fade.
            long now = System.currentTimeMillis();
			long delta = now - myStartMs;
            float dt = delta / (1000f * fadeIntervalSec);
			boolean completed = false;
			if (dt > 1) {
                dt = 1;
				completed = true;
			}

			float newAlpha = myStartAlpha + (myFinishAlpha - myStartAlpha) * dt;
			setAlpha(newAlpha);

			if (completed) {
				completeFade();
			}
		}
	};

	/**
	 * Receives true when the fade reached its target, false when it was cancelled.
	 */
	public interface FinishCallback {
		void onFinish(boolean isFinished);
	}

	private EventListener onStageResize = new EventListener() {
		@Override public void onEvent(Event event) {
			// A hidden screen ignores resizes; doContentVisible resizes it again when it is shown.
			if (!isVisible()) return;
			setSize(stage.getWidth(), stage.getHeight());
			apply();
		}
	};

	private EventListener onPageCompleteChange = new EventListener() {
		@Override public void onEvent(Event event) {
			validateComplete();
		}
	};

	/**
	 * The caller's callback; the handler below is onFadeIn or onFadeOut and runs first, then calls
	 * this one.
	 */
	private FinishCallback myFadeFinishCallback;
	private FinishCallback myFadeFinishHandler;

	private FinishCallback onFadeIn = new FinishCallback() {
		@Override
		public void onFinish(boolean isFinished) {
			// Cleared before the call, so the callback can start a new fade without its own
			// callback being erased afterwards.
			FinishCallback c = myFadeFinishCallback;
			myFadeFinishCallback = null;
			if (c != null) {
				c.onFinish(isFinished);
			}
		}
	};

	private FinishCallback onFadeOut = new FinishCallback() {
		@Override
		public void onFinish(boolean isFinished) {
			FinishCallback c = myFadeFinishCallback;
			myFadeFinishCallback = null;
			if (c != null) {
				c.onFinish(isFinished);
			}
			// Hides the screen after the callback, also when the fade-out was cancelled.
			setVisible(false);
		}
	};

	private EventListener onTaskFinish = new EventListener() {
		@Override
		public void onEvent(Event event) {
			validateComplete();
		}
	};

	public WaitScreen() {
		name = "WaitScreen";

		myBackground = new Rectangle();
		myBackground.setColor(BACKGROUND);
		myBackground.name = "background";
		addChild(myBackground);
		onCompleteChange = new EventDispatcher();
		onVisibleChange = new EventDispatcher();
		myPage = null;
		onCompleteChange = new EventDispatcher();
		myTimer = new Timer(1);
	}

	@Override
	protected void doDispose() {
		// A page that is still a child is not disposed here.
		if (myPage != null && myPage.parent == null) {
			myPage.dispose();
			myPage = null;
		}
		myProgressPage = null;
		myTimer.stop();
		myTimer = null;
	}

	@Override
	public void doStageAdded() {
		super.doStageAdded();
		if (isContentVisible()) setSize(stage.getWidth(), stage.getHeight());
	}

	@Override
	public void doStageRemoved() {
		super.doStageRemoved();
	}

	@Override
	protected void doContentVisible (boolean isVisible) {
		if (stage != null) {
			if (isVisible) {
				stage.onResize.add(onStageResize);
				setSize(stage.getWidth(), stage.getHeight());
				invalidate();
				apply();
			} else {
				stage.onResize.remove(onStageResize);
			}
		}

		updatePageAttach();

		onVisibleChange.dispatch(null);
	}

	@Override
	public void setAlpha(float value) {
		super.setAlpha(DEBUG_TRANSPARENT ? value * 0.8F : value);
	}

	private void updatePageAttach () {
		if (myIsDisposed) return;
		// The page should be attached exactly while the screen is visible and has a parent.
		boolean value = isVisible() && parent != null;
		if (myPage == null) return;
		if (myPage.isAttached() == value) return;
		if (!value) {
			myPage.detach();
			removeChild(myPage);
			return;
		}

		addChild(myPage);
		// The page is sized before attach, so doAttach sees the screen's size.
		myPage.setSize(getWidth(), getHeight());
		myPage.attach();
		invalidate();
	}

	@Override
	protected void doLayout() {
		if (myPage != null) {
			myPage.setSize(getWidth(), getHeight());
		}
		myBackground.setSize(getWidth(), getHeight());
	}

	public void setPage(WaitScreenPage page) {
		// page is dereferenced below, so it must not be null.
		if (myPage == page) return;

		if (myPage != null) {
			myPage.onCompleteChange.remove(onPageCompleteChange);
			if (myPage.isAttached()) {
				myPage.detach();
				removeChild(myPage);
			}
		}

		page.onCompleteChange.add(onPageCompleteChange);
		myPage = page;
		updatePageAttach();
	}

	public WaitScreenPage getPage() {
		return myPage;
	}

	public void fadeIn(FinishCallback callback) {
		// A running fade is cancelled first, so the previous callback gets false.
		if (myIsFadePending) cancelFade();
		myFadeFinishCallback = callback;
		myFadeFinishHandler = onFadeIn;
		// Made visible first so the fade runs from the current alpha while shown.
		setVisible(true);
		fadeTo(1);
	}

	public void fadeOut(FinishCallback callback) {
		if (myIsFadePending) cancelFade();
		myFadeFinishCallback = callback;
		myFadeFinishHandler = onFadeOut;
		fadeTo(0);
	}

	private void onFadeFinish (boolean isFinished) {
		FinishCallback c = myFadeFinishHandler;
		myFadeFinishHandler = null;
		if (c != null) {
			c.onFinish(isFinished);
		}
	}

	public void instantFadeIn () {
		setVisible(true);
		setAlpha(1);
	}

	public void instantFadeOut () {
		setVisible(false);
		setAlpha(0);
	}

	private void fadeTo(float finishAlpha) {
		if (myIsFadePending) cancelFade();

		// At the target already, the fade finishes at once with true and no timer runs.
		if (getAlpha() == finishAlpha) {
			onFadeFinish(true);
			return;
		}

		myStartMs = System.currentTimeMillis();
		myStartAlpha = getAlpha();
		myFinishAlpha = finishAlpha;
		myIsFadePending = true;
		myTimer.onTick.add(tick);
		myTimer.reset();
		myTimer.start();
	}

	private void completeFade() {
		myIsFadePending = false;
		myTimer.stop();
		myTimer.onTick.remove(tick);
		onFadeFinish(true);
	}

	private void cancelFade() {
		// Only a pending fade reports false; otherwise nothing is called.
		if (myIsFadePending) {
			myTimer.stop();
			myTimer.onTick.remove(tick);
			onFadeFinish(false);
		}
		myIsFadePending = false;
	}

	public void setTask (Task task) {
		if (myTask == task) return;
		
		if (myTask != null) {
			// The old task's finish listener goes before the page hears of the change.
			myTask.onFinishSignal.remove(onTaskFinish);
		}
		
		Task oldTask = myTask;
		myTask = task;
		
		if (myPage != null) {
			myPage.onTaskChange(task, oldTask);
		}
		
		if (task != null) {
			task.onFinishSignal.add(onTaskFinish);
		}
		
		validateComplete();
	}

	private void validateComplete () {
		// Without a task the screen is not complete; completion needs both a finished task and a
		// complete page, and an event fires only when the combined state changes.
		boolean isComplete = myTask != null && myTask.isFinished();
		if (myPage != null) {
			isComplete = isComplete && myPage.isComplete();
		}
		if (myIsComplete == isComplete) return;
		myIsComplete = isComplete;
		onCompleteChange.dispatch(null);
	}

	public Task getTask () {
		return myTask;
	}

	public ProgressWaitPage getProgressPage() {
		return myProgressPage;
	}

	public void setLocationManager(LocationManager lm) {
		myLocationManager = lm;
	}

	/**
	 * Created on first call with whatever location manager is set at that time; a later
	 * setLocationManager does not reach an existing page.
	 */
	public ProgressWaitPage requestProgressPage() {
		if (myProgressPage == null) {
			myProgressPage = new ProgressWaitPage(this, myLocationManager);
		}
		return myProgressPage;
	}

}
