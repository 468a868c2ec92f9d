package yo.host.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import yo.app.R;
import yo.host.StartedApp;
import yo.host.model.provider.HostModel2;
import yo.widget.WidgetConfig;
import yo.widget.WidgetConfigurator;

/**
 * The widget settings of the started app: the look chosen is stored in the options file when the
 * screen stops, and read back from it.
 */
public class WidgetSettingsActivityTest extends StartedApp {
	@Test
	public void theLookChosenIsStoredAndReadBack() throws Exception {
		ActivityController<WidgetSettingsActivity> controller = Robolectric.buildActivity(WidgetSettingsActivity.class).setup();
		WidgetSettingsActivity activity = controller.get();
		((RadioGroup) activity.findViewById(R.id.widget_theme)).check(R.id.widget_theme_custom);
		((SeekBar) activity.findViewById(R.id.widget_background_alpha)).setProgress(30);
		activity.findViewById(R.id.widget_background_color).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.getSupportFragmentManager().getFragments().size() > 0);
		// the colour dialog hands its choice to the activity
		activity.onColorSelected(WidgetConfigurator.COLOR_BACKGROUND, 0xFF336699);
		activity.onColorSelected(WidgetConfigurator.COLOR_TEXT, 0xFFFFCC00);
		// The look is written to the options file when the screen stops, so the test stops it and
		// drains the main looper before reading.
		controller.pause().stop();
		shadowOf(Looper.getMainLooper()).idle();

		// read again from the options file, as the next start does
		assertEquals(null, HostModel2.geti().load());
		WidgetConfig read = new WidgetConfig();
		// widget_theme_custom is stored as theme mode 2.
		assertEquals(2, read.themeMode);
		assertEquals(0.3f, read.backgroundAlpha, 0.001);
		assertEquals(0x336699, read.backgroundColor);
		assertEquals(0xFFCC00, read.textColor);
	}
}
