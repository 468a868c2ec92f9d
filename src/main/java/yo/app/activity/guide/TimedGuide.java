/*
 * Delays a guide's onLaunch until the timer from createTimer ticks, or runs it at once when
 * immediate is set. The timer only runs while the fragment is not paused: pause stops it and
 * resume restarts it from a reset. Each screen touch before launch also resets it, so launch waits
 * for a quiet spell. Once launched is set, resume and touch leave the timer alone, and finish
 * stops and drops it.
 */
package yo.app.activity.guide;

import androidx.annotation.NonNull;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Timer;

public abstract class TimedGuide extends Guide {
	private EventListener timerListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			TimedGuide.this.launched = true;
			TimedGuide.this.onLaunch();
		}
	};

	public boolean immediate;

	private Timer timer;

	private boolean launched;

	private String log = "";

	public TimedGuide(GuideManager guideManager) {
		super(guideManager);
	}

	@Override
	protected void onStart() {
		this.log += "doStart(), paused=" + getActivity().isPaused() + "\n";
		if (this.immediate) {
			this.launched = true;
			onLaunch();
			return;
		}

		// When started while paused, no timer is made here; onResume creates it later.
		if (!getActivity().isPaused()) {
			this.timer = createTimer();
			this.timer.onTick.add(this.timerListener);
			this.timer.start();
		}
	}

	@Override
	protected void onPause() {
		this.log += "doPause(), myTimer=" + this.timer + "\n";
		if (this.timer == null) return;
		this.timer.stop();
	}

	@Override
	protected void onResume() {
		this.log += "doResume(), launched=" + this.launched + ", myTimer=" + this.timer + "\n";
		if (this.launched) {
			return;
		}

		if (this.timer == null) {
			this.timer = createTimer();
			this.timer.onTick.add(this.timerListener);
			this.timer.start();
		} else {
			// Reset before start so the full count begins again after a pause instead of
			// continuing.
			this.timer.reset();
			this.timer.start();
		}
	}

	@NonNull
	private Timer createTimer() {
		return new Timer(5000, 1);
	}

	@Override
	protected void onFinish() {
		this.log += "doFinish(), myTimer=myTimer\n";
		if (this.timer == null) return;

		this.timer.stop();
		this.timer.onTick.remove(this.timerListener);
		this.timer = null;
	}

	@Override
	protected void onTouch() {
		this.log += "doViewTouch(), myTimer=" + this.timer + ", myIsLaunched=" + this.launched + ", paused="
			+ getMainActivity().isPaused() + "\n";

		if (this.launched) return;

		// While paused the timer stays stopped, and onResume resets it anyway.
		if (!getActivity().isPaused()) {
			if (this.timer == null) {
				if (Log2.isDebug) {
					throw new RuntimeException("myTimer is null. this=" + this + ", myIsDisposing=" + this.disposed
						+ ", myIsCancelled=" + this.cancelled + ", myIsRunning=" + this.running + "\nlog..." + this.log);
				}

				return;
			}

			// A touch restarts the wait from zero, so launch only happens after a full interval
			// without touches.
			this.timer.reset();
			this.timer.start();
		}
	}

	@Override
	protected void onDispose() {}

	protected abstract void onLaunch();
}
