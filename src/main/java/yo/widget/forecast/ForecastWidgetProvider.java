package yo.widget.forecast;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import yo.host.Host;
import yo.widget.WidgetProviders;

/**
 * The forecast widget: days, and below them the day's hours, of its location.
 * It hands the system's calls to the app's WidgetManager.
 */
public class ForecastWidgetProvider extends AppWidgetProvider {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Host.geti().getWidgetManager().onWidgetIntent(WidgetProviders.FORECAST, intent)) return;
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Host.geti().getWidgetManager().onWidgetsUpdate(context.getApplicationContext(), WidgetProviders.FORECAST, appWidgetIds);
	}

	@Override
	public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
		Host.geti().getWidgetManager().onWidgetOptionsChanged(appWidgetId, newOptions);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		Host.geti().getWidgetManager().onWidgetsDeleted(appWidgetIds);
	}
}
