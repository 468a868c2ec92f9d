package yo.widget.small;

import yo.widget.WidgetProvider;
import yo.widget.WidgetProviders;

/**
 * The small home-screen widget: the time, the weather icon and the temperature of its location.
 */
public class NanoWidgetProvider extends WidgetProvider {
	/**
	 * Ties this provider to the small widget's entry in WidgetProviders.
	 */
	public NanoWidgetProvider() {
		super(WidgetProviders.NANO);
	}
}
