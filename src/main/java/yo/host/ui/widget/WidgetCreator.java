package yo.host.ui.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Build;

import yo.widget.small.NanoWidgetProvider;

/**
 * Asks the launcher to place the app's widget on the home screen (Android 8 and later, when the
 * launcher supports it).
 */
public class WidgetCreator {
	private Activity activity;

	public WidgetCreator(Activity activity) {
		this.activity = activity;
	}

	public void createWidget() {
		// Pinning a widget needs API 26 (O).
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
		AppWidgetManager manager = AppWidgetManager.getInstance(activity);
		// When the launcher can't pin widgets, nothing happens.
		if (!manager.isRequestPinAppWidgetSupported()) return;
		// No extras and no callback, so the app hears nothing of the result.
		manager.requestPinAppWidget(new ComponentName(activity, NanoWidgetProvider.class), null, null);
	}
}
