/*
 * Widget settings screen: it embeds the widget configuration layout and drives it through a
 * WidgetConfigurator in settings mode. A button, shown only where the launcher supports pin
 * requests, lets the user add a new widget through WidgetCreator. When the screen stops, the
 * configuration is applied and all widgets are refreshed. Color picker results are forwarded to
 * the configurator.
 */
package yo.host.ui.options;

import android.appwidget.AppWidgetManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.host.Host;
import yo.host.ui.widget.WidgetCreator;
import yo.widget.WidgetConfigurator;

public class WidgetSettingsActivity extends BaseSettingsActivity implements ColorPickerDialogListener
{
	private WidgetConfigurator widgetConfigurator;
	private WidgetCreator widgetCreator;

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setTitle(RsLocale.translate( "Widgets" ));

		setContentView( R.layout.widget_settings_layout );
		ViewGroup configSection = (ViewGroup) findViewById( R.id.config_section );

		Button createButton = (Button) findViewById( R.id.create_widget_button );
		createButton.setText( RsLocale.translate( "Create Widget" ) );
		createButton.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View view )
			{
				// widgetCreator is assigned at the end of onCreate, before any click can arrive.
				widgetCreator.createWidget();
			}
		} );

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance( this );
		// Pin requests exist only from API 26 on, and the launcher must also report support;
		// otherwise the button's visibility is left as the layout sets it.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O  && appWidgetManager.isRequestPinAppWidgetSupported() ) createButton.setVisibility( View.VISIBLE );

		// The configuration views must be inflated into the section before the configurator is
		// created and started.
		LayoutInflater.from( this ).inflate( R.layout.widget_configuration_layout, configSection, true );

		widgetConfigurator = new WidgetConfigurator( this );
		widgetConfigurator.setSettingsMode(true);
		widgetConfigurator.setWidgetKind(6);
		widgetConfigurator.setWidgetId( -100);
		// Kind, id and settings mode are all set before start().
		widgetConfigurator.start();

		widgetCreator = new WidgetCreator( this );
	}

	@Override
	protected void onStop()
	{
		// Applies first, so updateAll redraws the widgets with the new settings.
		widgetConfigurator.apply();

		Host.getInstance().getWidgetManager().updateAll();
		super.onStop();
	}

	@Override
	public void onColorSelected( int id, int selectedColor )
	{
		// A color result that arrives while no configurator exists is dropped.
		if (null != widgetConfigurator)
		{
			widgetConfigurator.onColorSelected(id, selectedColor);
		}
	}

	@Override
	public void onDialogDismissed( int id )
	{

	}
}
