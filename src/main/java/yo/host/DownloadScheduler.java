/*
 * Decides whether downloads may run, from the activity tracker's state and the host's service
 * flag. start() needs the Host singleton and its activity tracker to exist already. After it, each
 * activity state change is re-dispatched on events with a null event.
 */
package yo.host;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;

public class DownloadScheduler {
    private EventListener serviceListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            events.dispatch(null);
        }
    };

    private EventListener noopListener = new EventListener() {
        @Override
        public void onEvent(Event event) {

        }
    };

    public EventDispatcher events = new EventDispatcher();

	public void start() {
		Host.geti().getActivityTracker().onStateChange.add(serviceListener);
        Host.geti().foregroundChanged.add(noopListener);
	}

	public boolean isDownloadAllowed() {
		FeatureFlags flags = Host.geti().getFeatureFlags();
        DownloadScheduler scheduler = Host.geti().getDownloadScheduler();
        // Without the flag, downloads are allowed in the foreground or while the service runs.
        // With the flag on, only the foreground counts, so being in the background with the
        // service running gives true, then false.
        boolean result = scheduler.isForeground() || Host.geti().isServiceRunning();
		boolean fullRules = flags.isEnabled("schedule_downloads_when_foreground_service");
		if (fullRules) result = scheduler.isForeground();
		return result;
	}

	public boolean isForeground() {
        return Host.geti().getActivityTracker().state == ActivityTracker.FOREGROUND;
	}
}
