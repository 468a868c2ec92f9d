/*
 * Builds, for one widget, a location of its own named after the widget id and set to the widget's
 * location id, plus a moment model on it. dispose() releases the moment model before the location
 * and clears both, so the two getters return null afterwards.
 */
package yo.widget;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.ui.weather.WeatherIconPicker;

/**
 * What a widget's controller works with: its widget, its own location (set to the widget's
 * location id) and the moment model of that location.
 */
public class WidgetEnvironment {
	private WidgetHost myWidgetHost;
	private Location myLocation;
	private MomentModel myMomentModel;

	public WidgetEnvironment(WidgetHost widgetHost) {
		myWidgetHost = widgetHost;
		LocationManager manager = Host.geti().getModel().getLocationManager();
		myLocation = new Location(manager, "widget, id=" + widgetHost.id);
		myLocation.clientItem = "widget";
		myLocation.setId(widgetHost.locationId);
		myMomentModel = new MomentModel(myLocation, "widget moment model, id=" + widgetHost.id);
		// Applied in the constructor, so the model is set up before any caller gets it.
		myMomentModel.apply();
	}

	public void dispose() {
		myMomentModel.dispose();
		myMomentModel = null;
		myLocation.dispose();
		myLocation = null;
	}

	public WidgetHost getWidgetHost() {
		return myWidgetHost;
	}

	public WidgetHost getWidgetInfo() {
		return getWidgetHost();
	}

	public Location getLocation() {
		return myLocation;
	}

	public MomentModel getMomentModel() {
		return myMomentModel;
	}

	public WeatherIconPicker getIconPicker() {
		return Host.geti().getModel().getWeatherIconPicker();
	}
}
