/*
 * Base life cycle for a guide. start marks it running, subscribes to the host activity's pause and
 * resume events and to the screen's touch event, then calls onStart. finish unsubscribes the same
 * three listeners, calls onFinish and dispatches finishedEvent, which GuideManager uses to chain
 * the next guide. cancel sets the cancelled flag before finishing, so listeners can tell an
 * aborted guide from a completed one. dispose runs once and cancels a still-running guide first.
 */
package yo.app.activity.guide;

import rs.lib.AndroidHost;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;

import yo.app.App;
import yo.app.activity.MainActivity;
import yo.app.activity.MainFragment;

public class Guide {
	protected boolean running;

	protected boolean cancelled;

	protected boolean disposed;

	private EventListener pauseListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			Guide.this.onPause();
		}
	};

	private EventListener resumeListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			Guide.this.onResume();
		}
	};

	private EventListener touchListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			Guide.this.onTouch();
		}
	};

	public EventDispatcher finishedEvent = new EventDispatcher();

	protected final GuideManager manager;

	public Guide(GuideManager guideManager) {
		this.manager = guideManager;
	}

	public final void dispose() {
		if (this.disposed) return;
		this.disposed = true;
		// Cancelling runs finish, so finishedEvent is dispatched from inside dispose; a listener
		// that calls dispose again returns at the guard above.
		if (this.running) cancel();
		onDispose();
	}

	public final void start() {
		this.running = true;
		getMainActivity().onPauseEvent.add(this.pauseListener);
		getMainActivity().onResumeEvent.add(this.resumeListener);

		getActivity().getAppController().getView().screen.onTouch.add(this.touchListener);
		onStart();
	}

	public void cancel() {
		this.cancelled = true;
		finish();
	}

	public void finish() {
		this.running = false;

		getMainActivity().onPauseEvent.remove(this.pauseListener);
		getMainActivity().onResumeEvent.remove(this.resumeListener);
		getActivity().getAppController().getView().screen.onTouch.remove(this.touchListener);

		onFinish();
		this.finishedEvent.dispatch(null);
	}

	protected void onStart() {}

	protected void onFinish() {}

	protected void onPause() {}

	protected void onResume() {}

	protected void onTouch() {}

	protected void onDispose() {}

	protected MainFragment getActivity() {
		return this.manager.getActivity();
	}

	protected MainActivity getMainActivity() {
		return getActivity().getHostActivity();
	}

	protected App getAppState() {
		return getActivity().getAppController();
	}

	protected boolean isDestroyRequested() {
		return getActivity().isDestroyRequested();
	}

	public boolean isRunning() {
		return this.running;
	}

	public boolean isCancelled() {
		return this.cancelled;
	}

	/**
	 * Defers finish to a later main-thread turn, and skips it if the guide was disposed in
	 * between, since dispose already finished a running guide.
	 */
	protected void finishLater() {
		AndroidHost.getInstance().mainThread.post(new Runnable() {
			@Override
			public void run() {
				if (Guide.this.disposed) return;
				Guide.this.finish();
			}
		});
	}
}
