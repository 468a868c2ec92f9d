/*
 * Builds the small widget's RemoteViews from the holder's location and moment model and hands them
 * to AppWidgetManager under this widget's id. onStarted starts the clock, subscribes to
 * moment-model changes and requests a first update. onDisposed undoes both in reverse order. Each
 * update rebuilds every field from scratch rather than patching the previous views.
 */
package yo.widget.small;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.EventMessage;

import yo.app.R;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.model.weather.WeatherUtil;
import yo.widget.ClockController;
import yo.widget.WidgetConfigActivity;
import yo.widget.WidgetController;
import yo.widget.WidgetHost;

/**
 * The small widget's controller: the clock, the location's name, the weather icon and the
 * temperature, with the refresh and configuration buttons. A tap elsewhere opens the app.
 */
public class NanoWidgetController extends WidgetController {
	private ClockController myClock;

	/**
	 * Kept in a field so onDisposed removes the very instance onStarted added; a fresh listener
	 * there would not match.
	 */
	private EventListener momentModelListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			MomentModelDelta delta = (MomentModelDelta)((EventMessage)event).data;
			// Only a change to the whole moment, to the weather or to the location triggers a
			// rebuild; any other delta is ignored.
			if (!delta.all && !delta.weather && delta.location == null) return;
			requestUpdate();
		}
	};

	public NanoWidgetController(Context context, WidgetHost widgetHost) {
		super(context, widgetHost);
		myClock = new ClockController(this);
	}

	@Override
	protected void onStarted() {
		myClock.start();
		holder.getMomentModel().onChange.add(momentModelListener);
		requestUpdate();
	}

	@Override
	protected void onDisposed() {
		holder.getMomentModel().onChange.remove(momentModelListener);
		myClock.dispose();
	}

	@Override
	public RemoteViews buildRemoteViews() {
		// After disposal no views are built, and updateRemoteViewsContent checks for this null and
		// skips the push.
		if (disposed) return null;
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.nano_widget_layout);
		updateBackground(rv, R.id.background);
		LocationInfo info = holder.getLocation().getInfo();
		// Until the location has its info, the name shows as "?".
		updateText(rv, R.id.location_name, info == null ? "?" : info.getName());
		updateWeatherIcon(rv, R.id.weather_icon);
		updateText(rv, R.id.temperature, WeatherUtil.formatTemperature(holder.getMomentModel().weather, false));
		updateControls(rv);
		setRefreshClickIntent(rv);
		Intent configIntent = createConfigurationIntent(WidgetConfigActivity.class);
		// FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take the extras of
		// configIntent.
		rv.setOnClickPendingIntent(R.id.btn_configuration, PendingIntent.getActivity(context, nextRequestCode(), configIntent, PendingIntent.FLAG_UPDATE_CURRENT));
		// The content area's tap is sent as an update intent; onIntentReceived answers every
		// intent by opening the app, whatever the intent holds.
		rv.setOnClickPendingIntent(R.id.content, createUpdatePendingIntent());
		return rv;
	}

	@Override
	protected void updateRemoteViewsContent() {
		RemoteViews rv = buildRemoteViews();
		if (rv == null) return;
		// the clock fills in the time and pushes the views to the widget
		myClock.update(rv);
		// updateAppWidget replaces the widget's whole view tree, which is why each update builds
		// all fields afresh.
		AppWidgetManager.getInstance(context).updateAppWidget(getWidgetId(), rv);
	}

	/**
	 * A tap on the widget opens the app at the widget's location.
	 */
	@Override
	public void onIntentReceived(Intent intent) {
		openApp();
	}
}
