/*
 * Forwards each system call of a widget provider to the app's WidgetManager with the providerId
 * its subclass passes in. onReceive gives the manager the first look at every intent and falls
 * back to AppWidgetProvider's own dispatch only when the manager returns false.
 */
package yo.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import yo.host.Host;

/**
 * A widget provider of WidgetProviders' tables: it hands the system's calls to the app's
 * WidgetManager under its providerId.
 */
public abstract class WidgetProvider extends AppWidgetProvider {
	private final int myProviderId;

	protected WidgetProvider(int providerId) {
		myProviderId = providerId;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The manager returns true for refresh taps and for updates carrying a location id, so
		// these never reach onUpdate.
		if (Host.geti().getWidgetManager().onWidgetIntent(myProviderId, intent)) return;
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Host.geti().getWidgetManager().onWidgetsUpdate(context.getApplicationContext(), myProviderId, appWidgetIds);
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
