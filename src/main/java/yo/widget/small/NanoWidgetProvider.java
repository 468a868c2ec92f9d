package yo.widget.small;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import yo.host.Host;
import yo.widget.WidgetProviders;

/**
 * The small home-screen widget: the time, the weather icon and the temperature of its location.
 * It hands the system's calls to the app's WidgetManager.
 */
public class NanoWidgetProvider extends AppWidgetProvider {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (Host.geti().getWidgetManager().onWidgetIntent(WidgetProviders.NANO, intent)) return;
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Host.geti().getWidgetManager().onWidgetsUpdate(context.getApplicationContext(), WidgetProviders.NANO, appWidgetIds);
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
