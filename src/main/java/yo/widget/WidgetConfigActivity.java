package yo.widget;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;

import yo.host.Host;

/**
 * A widget's configuration screen, opened by the launcher for a new widget ("extra_new_widget"
 * true) and by the widget's configuration button. The settings come with the settings screens;
 * until then it confirms the widget at once, so the launcher keeps it, and has it drawn.
 */
public class WidgetConfigActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int id = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		// RESULT_OK carrying the widget id makes the launcher keep the widget. An intent without
		// an id passes on INVALID_APPWIDGET_ID.
		setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		// The manager then handles the widget as it would a system update: it adds it if new and
		// starts its controller.
		Host.geti().getWidgetManager().onWidgetConfigured(this, id);
		finish();
	}
}
