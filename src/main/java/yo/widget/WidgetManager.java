package yo.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;

import rs.lib.Log2;

import yo.host.Host;
import yo.host.model.HostModel;
import yo.host.model.provider.HostModel2;
import yo.lib.model.location.Location;
import yo.widget.forecast.ForecastWidgetController;
import yo.widget.small.NanoWidgetController;

/**
 * Keeps a controller for each of the app's widgets on the home screen. The widget providers hand
 * it the system's calls: a widget it does not know yet is added to WidgetConfig, showing home,
 * and its controller is made and started.
 */
public class WidgetManager {
	private Host myHost;
	/**
	 * The map is keyed by the system widget id. A controller stays until its widget is deleted.
	 */
	private HashMap<Integer, WidgetController> myControllers = new HashMap<Integer, WidgetController>();

	public WidgetManager(Host host) {
		myHost = host;
	}

	/**
	 * null when the widget has no controller.
	 */
	public WidgetController getController(int id) {
		return myControllers.get(id);
	}

	/**
	 * Makes the controller of a widget in WidgetConfig, not yet started; null for a widget that is
	 * not there or an unknown provider.
	 */
	public WidgetController createController(Context context, int providerId, int id) {
		// The passed providerId chooses the controller, not the one stored with the widget.
		WidgetHost widget = myHost.getModel().getWidgetConfig().findWidget(id);
		if (widget == null) return null;
		WidgetController controller;
		if (providerId == WidgetProviders.NANO) {
			controller = new NanoWidgetController(context, widget);
		} else if (providerId == WidgetProviders.FORECAST) {
			controller = new ForecastWidgetController(context, widget);
		} else {
			Log2.warning("WidgetManager.createController(), unknown provider", "providerId=" + providerId + ", id=" + id);
			return null;
		}
		myControllers.put(id, controller);
		return controller;
	}

	public void updateAll() {
		// A copy is iterated, so the map may change while the loop runs.
		for (WidgetController controller : new ArrayList<WidgetController>(myControllers.values())) {
			controller.requestUpdate();
		}
	}

	/**
	 * The forecast widget and the notification's forecast are for the unlimited edition.
	 */
	public boolean isForecastRestricted() {
		return !HostModel.isUnlimited();
	}

	/**
	 * The system asks the provider to draw its widgets.
	 */
	public void onWidgetsUpdate(Context context, int providerId, int[] ids) {
		for (int id : ids) {
			WidgetController controller = getController(id);
			if (controller != null) {
				// A widget that already has a controller is only asked to redraw.
				controller.requestUpdate();
				continue;
			}
			WidgetConfig config = myHost.getModel().getWidgetConfig();
			// A widget new to the config is stored first, because createController() returns null
			// for a widget it cannot find there.
			if (config.findWidget(id) == null) {
				// providerId indexes WidgetProviders.kinds, so it must be 0 or 1.
				config.addWidget(new WidgetHost(id, providerId, Location.ID_HOME, WidgetProviders.kinds[providerId], true));
				config.apply();
				HostModel2.geti().invalidate();
			}
			controller = createController(context, providerId, id);
			if (controller != null) controller.start();
		}
	}

	/**
	 * The launcher confirmed a new widget, or its settings were shown again.
	 */
	public void onWidgetConfigured(Context context, int id) {
		// This is null when the id is not a bound widget, and then nothing is done.
		AppWidgetProviderInfo info = AppWidgetManager.getInstance(context).getAppWidgetInfo(id);
		if (info == null) return;
		// The provider's index in classes is its providerId. A provider not in the table is
		// ignored.
		for (int i = 0; i < WidgetProviders.classes.length; i++) {
			if (WidgetProviders.classes[i].getName().equals(info.provider.getClassName())) {
				onWidgetsUpdate(context, i, new int[] {id});
				return;
			}
		}
	}

	public void onWidgetsDeleted(int[] ids) {
		WidgetConfig config = myHost.getModel().getWidgetConfig();
		for (int id : ids) {
			// Each id loses its controller and its config entry, and then the config is saved once
			// for all of them.
			WidgetController controller = myControllers.remove(id);
			if (controller != null) controller.dispose();
			config.removeWidget(id);
		}
		config.apply();
		HostModel2.geti().invalidate();
	}

	public void onWidgetOptionsChanged(int id, Bundle options) {
		WidgetController controller = getController(id);
		if (controller != null) controller.onOptionsChanged(options);
	}

	/**
	 * Takes the provider's own intents: a refresh tap ("yo.widget.ACTION_REFRESH", for a widget of
	 * that provider) and a tap on the widget or one of its cells (an update that carries a
	 * location id). false for any other intent.
	 */
	public boolean onWidgetIntent(int providerId, Intent intent) {
		// A refresh is claimed even when it is not acted on, so AppWidgetProvider never handles
		// it.
		if ("yo.widget.ACTION_REFRESH".equals(intent.getAction())) {
			int id = intent.getIntExtra("extra_widget_id", AppWidgetManager.INVALID_APPWIDGET_ID);
			WidgetHost widget = myHost.getModel().getWidgetConfig().findWidget(id);
			WidgetController controller = getController(id);
			// The widget must belong to the calling provider and have a controller. Otherwise the
			// refresh is dropped.
			if (widget != null && widget.providerId == providerId && controller != null) {
				controller.refreshWeather();
			}
			return true;
		}
		// Only updates that carry a location id are the app's own taps. Plain system updates go on
		// to onUpdate().
		if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(intent.getAction()) && intent.hasExtra("locationId")) {
			WidgetController controller = getController(intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID));
			if (controller != null) controller.onIntentReceived(intent);
			return true;
		}
		return false;
	}
}
