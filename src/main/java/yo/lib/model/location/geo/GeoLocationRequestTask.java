package yo.lib.model.location.geo;

import rs.lib.RsError;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.EventMessage;
import rs.lib.task.Task;
import rs.lib.util.Timer;

import yo.lib.model.location.LocationInfo;

/**
 * Finds the location of the device now: watches through the monitor until it knows the location
 * of a position, then finishes with it in locationInfo. With timeoutMs above 0 it gives up after
 * that time with a "timeout" error.
 */
public class GeoLocationRequestTask extends Task {
	public long timeoutMs = 0;
	public LocationInfo locationInfo;

	private GeoLocationMonitor myMonitor;
	private boolean myIsWatching = false;
	private Timer myTimeoutTimer;

	private EventListener onLastGeoLocationChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			locationInfo = (LocationInfo)((EventMessage)event).data;
			// Watching stops before done(), so the monitor's count drops before the task's
			// listeners run.
			stopWatching();
			done();
		}
	};

	private EventListener onTimeout = new EventListener() {
		@Override
		public void onEvent(Event event) {
			stopWatching();
			errorFinish(new RsError("timeout", "The location of the device is not known after " + timeoutMs + " ms"));
		}
	};

	public GeoLocationRequestTask(GeoLocationMonitor monitor) {
		myMonitor = monitor;
	}

	@Override
	protected void doStart() {
		// The listener is added before any watching or update request, so a result that comes
		// quickly is not missed.
		myMonitor.onLastGeoLocationChange.add(onLastGeoLocationChange);
		myMonitor.requestWatching();
		myIsWatching = true;
		if (timeoutMs > 0) {
			myTimeoutTimer = new Timer(timeoutMs, 1);
			// onTimeout stops and drops the timer, so it acts at most once.
			myTimeoutTimer.onTick.add(onTimeout);
			myTimeoutTimer.start();
		}
		// A position Android already knows is looked up at once, without waiting for the first
		// update.
		myMonitor.requestUpdate();
	}

	@Override
	protected void doCancel() {
		stopWatching();
	}

	private void stopWatching() {
		if (myTimeoutTimer != null) {
			myTimeoutTimer.onTick.remove(onTimeout);
			myTimeoutTimer.stop();
			myTimeoutTimer = null;
		}
		// This guard keeps a timeout followed by a cancel from releasing twice, which would take
		// another watcher's count or throw.
		if (!myIsWatching) return;
		myIsWatching = false;
		myMonitor.onLastGeoLocationChange.remove(onLastGeoLocationChange);
		myMonitor.releaseWatching();
	}
}
