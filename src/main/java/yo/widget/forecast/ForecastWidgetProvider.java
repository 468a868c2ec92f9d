package yo.widget.forecast;

import yo.widget.WidgetProvider;
import yo.widget.WidgetProviders;

/**
 * The forecast widget: days, and below them the day's hours, of its location.
 */
public class ForecastWidgetProvider extends WidgetProvider {
    /**
     * Ties this provider to the forecast widget's entry in WidgetProviders.
     */
    public ForecastWidgetProvider() {
        super(WidgetProviders.FORECAST);
    }
}
