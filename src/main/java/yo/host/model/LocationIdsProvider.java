package yo.host.model;

import java.util.HashSet;
import java.util.Set;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.weather.cache.WeatherCache;
import yo.widget.WidgetHost;

/**
 * The location ids whose weather the app still uses, so the cache keeps them: home, the selected
 * location, the recent ones and the widgets' locations, all resolved.
 */
public class LocationIdsProvider extends WeatherCache.UsedLocationIdsProvider {
	@Override
	public Set<String> provideUsedLocationIds() {
		HostModel model = Host.geti().getModel();
		LocationManager manager = model.getLocationManager();
		// A set, so a location that is home, selected and recent at once is kept only once.
		Set<String> ids = new HashSet<String>();
		// add() drops the nulls resolveId may return, so the set holds only ids.
		add(ids, manager.resolveId(Location.ID_HOME));
		add(ids, manager.resolveId(manager.getSelectedId()));
		for (String id : manager.getRecentLocations()) {
			add(ids, manager.resolveId(id));
		}
		// getWidgetConfig() creates the config on first use, which needs the options to be loaded
		// already.
		for (WidgetHost widget : model.getWidgetConfig().getWidgets()) {
			add(ids, manager.resolveId(widget.locationId));
		}
		return ids;
	}

	private static void add(Set<String> ids, String id) {
		if (id != null) ids.add(id);
	}
}
