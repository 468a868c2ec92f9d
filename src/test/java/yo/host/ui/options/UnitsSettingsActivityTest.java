/*
 * Drives UnitsSettingsActivity's preference rows and their dialogs, then checks through
 * WeatherUtil that the units chosen reach formatting once the screen pauses. setUp builds a
 * Weather with temperature 20 and wind speed 10 under the metric system. tearDown puts metric back
 * because ModelProvider's current system outlives a test. Rows are found by title among the list's
 * visible children, so a row has to be on screen to be clicked or read.
 */
package yo.host.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceFragmentCompat;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import rs.lib.AndroidHost;
import rs.lib.unit.ModelProvider;

import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;

/**
 * The units screen as a person uses it: the unit system dialog, then one unit changed by hand.
 */
@RunWith(RobolectricTestRunner.class)
public class UnitsSettingsActivityTest {
	private Weather myWeather;

	@Before
	public void setUp() throws Exception {
		AndroidHost.init(RuntimeEnvironment.getApplication());
		// Metric is set first, so the 20°C baseline holds whichever system an earlier test left
		// behind.
		ModelProvider.geti().setCurrentSystemId("metric");
		myWeather = new Weather();
		// org.json accepts the unquoted keys in this JSON.
		myWeather.reflectJson(new JSONObject("{temperature: {value: 20}, wind: {speed: {value: 10}}}"));
		myWeather.apply();
	}

	@After
	public void tearDown() {
		ModelProvider.geti().setCurrentSystemId("metric");
	}

	@Test
	public void theChosenUnitSystemReachesWeatherUtilWhenTheScreenPauses() {
		assertEquals("20°C", WeatherUtil.formatTemperature(myWeather, true));
		ActivityController<UnitsSettingsActivity> controller = Robolectric.buildActivity(UnitsSettingsActivity.class).setup();
		click(controller.get(), "Unit system");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The unit system dialog lists US as its first entry.
		assertEquals("US", dialog.getListView().getAdapter().getItem(0).toString());
		shadowOf(dialog).clickOnItem(0);
		// Idles so the chosen system updates the other rows' summaries.
		idle();
		assertEquals("Fahrenheit", summaryOf(controller.get(), "Temperature"));

		// The assertions follow the pause, which the test name gives as the point where the system
		// reaches WeatherUtil.
		controller.pause();
		assertEquals("us", ModelProvider.geti().getCurrentSystem().getId());
		// 20 × 9 / 5 + 32 = 68°F. A wind of 10 m/s is about 22.37 mph, shown rounded as 22 mph.
		assertEquals("68°F", WeatherUtil.formatTemperature(myWeather, true));
		assertEquals("22 mph", WeatherUtil.formatWindSpeed(myWeather));
	}

	@Test
	public void aUnitChangedByHandMakesTheSystemCustomAndKeepsTheOtherUnits() {
		ActivityController<UnitsSettingsActivity> controller = Robolectric.buildActivity(UnitsSettingsActivity.class).setup();
		click(controller.get(), "Wind speed");
		// The wind speed picker is an appcompat AlertDialog owned by a DialogFragment, so it is
		// found among the fragments and not through ShadowAlertDialog.
		androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) findDialog(controller.get()).getDialog();
		int mps = indexOf(dialog, "Meters per second");
		// The child index is used as the position, which holds only while the dialog's list starts
		// at its first entry.
		dialog.getListView().performItemClick(dialog.getListView().getChildAt(mps), mps, mps);
		idle();
		// Changing one unit by hand turns the system row's summary to Custom.
		assertEquals("Custom", summaryOf(controller.get(), "Unit system"));

		controller.pause();
		assertEquals("custom", ModelProvider.geti().getCurrentSystem().getId());
		assertEquals("mps", ModelProvider.geti().getCurrentSystem().getUnit("wind_speed"));
		// The temperature unit keeps its metric value c while wind speed becomes mps.
		assertEquals("c", ModelProvider.geti().getCurrentSystem().getUnit("temperature"));
		assertEquals("20°C", WeatherUtil.formatTemperature(myWeather, true));
		// The wind value of 10 shows as 10 m/s, with no conversion.
		assertEquals("10 m/s", WeatherUtil.formatWindSpeed(myWeather));
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static PreferenceFragmentCompat fragment(UnitsSettingsActivity activity) {
		return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
	}

	private static DialogFragment findDialog(UnitsSettingsActivity activity) {
		// Returns the first DialogFragment the activity holds, or null if it holds none.
		for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
			if (f instanceof DialogFragment) return (DialogFragment) f;
		}
		return null;
	}

	private static int indexOf(androidx.appcompat.app.AlertDialog dialog, String text) {
		// Matches the entry's text exactly and throws an AssertionError when no entry matches.
		for (int i = 0; i < dialog.getListView().getCount(); i++) {
			if (text.equals(dialog.getListView().getItemAtPosition(i).toString())) return i;
		}
		throw new AssertionError("no item " + text);
	}

	/**
	 * Clicks the row of the preference list that shows the title.
	 */
	private static void click(UnitsSettingsActivity activity, String title) {
		// Idles once so the list is laid out before the search, and once more so the dialog the
		// click opens is shown.
		idle();
		View row = findRow(fragment(activity).getListView(), title);
		assertNotNull("no row " + title, row);
		row.performClick();
		idle();
	}

	private static String summaryOf(UnitsSettingsActivity activity, String title) {
		View row = findRow(fragment(activity).getListView(), title);
		return ((TextView) row.findViewById(android.R.id.summary)).getText().toString();
	}

	/**
	 * Only children already laid out are searched. contentEquals compares the title's characters,
	 * so a styled CharSequence still matches, and null comes back when no row has the title.
	 */
	private static View findRow(ViewGroup list, String title) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView titleView = (TextView) row.findViewById(android.R.id.title);
			if (titleView != null && title.contentEquals(titleView.getText())) return row;
		}
		return null;
	}
}
