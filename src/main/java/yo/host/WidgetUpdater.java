package yo.host;

import android.content.Intent;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.unit.ModelProvider;

import yo.host.model.provider.HostModel2;
import yo.widget.WidgetUpdateService;

/**
 * Has every widget drawn again, through WidgetUpdateService, when what widgets show changes
 * elsewhere: the options, the unit system or the language.
 */
public class WidgetUpdater {
	/**
	 * One listener serves all three sources; the service redraws every widget without knowing
	 * which change happened.
	 */
	private EventListener changeListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			Host host = Host.geti();
			host.startService(new Intent(host, WidgetUpdateService.class));
		}
	};

	/**
	 * Listeners are never removed, so call this once; each extra call starts the service again on
	 * every change.
	 */
	public void start() {
		HostModel2.geti().onChange.add(changeListener);
		ModelProvider.geti().onChange.add(changeListener);
		RsLocale.changeNotifier.add(changeListener);
	}
}
