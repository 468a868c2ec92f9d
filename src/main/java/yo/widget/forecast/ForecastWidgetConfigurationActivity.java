package yo.widget.forecast;

import yo.widget.WidgetConfigActivity;

/**
 * The forecast widget's configuration screen.
 */
public class ForecastWidgetConfigurationActivity extends WidgetConfigActivity {
}
