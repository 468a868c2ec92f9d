package yo.wallpaper.view;

import yo.host.ui.options.WidgetSettingsActivity;

/**
 * Another name of WidgetSettingsActivity, where the user makes a widget and sets up its looks.
 */
public class WidgetsOfferActivity extends WidgetSettingsActivity {
}
