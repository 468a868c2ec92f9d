package yo.widget;

import yo.widget.forecast.ForecastWidgetProvider;
import yo.widget.small.NanoWidgetProvider;

/**
 * The app's widget providers; a widget's providerId is the index of its provider in these
 * tables.
 */
public class WidgetProviders {
	/**
	 * These must match the order of names, classes and kinds.
	 */
	public static final int NANO = 0;
	public static final int FORECAST = 1;

	public static final String[] names = {"nano", "forecast"};
	public static final Class<?>[] classes = {NanoWidgetProvider.class, ForecastWidgetProvider.class};
	/**
	 * The kind of widget each provider makes; 3 is the forecast, whose weather jobs load the
	 * forecast too.
	 */
	public static final int[] kinds = {1, 3};
}
