/*
 * Drives WeatherPropertiesActivity for Oxford through its rows: row 0 is the current provider, row
 * 1 the station and row 2 the forecast provider. HTTP goes to a StandInServer set as proxy. setUp
 * clears Oxford's station and provider choices in the shared LocationInfoCollection, so each test
 * starts from the defaults passed in the intent. The station row starts StationListActivity for a
 * result; the test builds that screen from the recorded intent, taps a station and feeds the
 * result back through receiveResult. New LocationManager instances then build weather requests to
 * show the choices are kept on the location.
 */
package yo.host.ui.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import rs.lib.AndroidHost;
import rs.lib.json.JsonUtil;

import standin.server.StandInServer;
import yo.app.R;
import yo.host.ui.location.properties.StationListActivity;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherRequest;

/**
 * A location's weather properties as a person sets them: station from the server's list,
 * forecast provider from the picker, then back; the location's next weather requests use them.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherPropertiesActivityTest {
	/**
	 * The location id whose name the screen shows as Oxford.
	 */
	private static final String OXFORD = "2640729";
	private StandInServer myServer;
	private LocationInfo myInfo;

	@Before
	public void setUp() throws Exception {
		AndroidHost.init(RuntimeEnvironment.getApplication());
		myServer = StandInServer.start(0);
		StandInServer.useAsProxy(myServer.getPort());
		YoServer.instantiate("http://test.weather.example");
		myInfo = LocationInfoCollection.geti().get(OXFORD);
		// The station is cleared both on the location and on its server info, and apply commits
		// the cleared values.
		myInfo.setStationInfo(null);
		myInfo.getServerInfo().setStationInfo(null);
		myInfo.setCurrentProviderId(null);
		myInfo.setForecastProviderId(null);
		myInfo.apply();
	}

	@After
	public void tearDown() {
		myServer.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void stationAndForecastChosenForTheLocationAreUsedByItsNextRequests() throws Exception {
		Activity activity = Robolectric.buildActivity(WeatherPropertiesActivity.class, createIntent()).setup().get();
		ListView rows = (ListView) activity.findViewById(R.id.weatherList);
		assertEquals("Oxford", ((TextView) activity.findViewById(R.id.location_name)).getText().toString());
		// The defaults come from the intent's extras: metar shows as Default: METAR, and the
		// station row shows plain Default.
		assertEquals("Default: METAR", summary(rows, 0));
		assertEquals("Default", summary(rows, 1));

		click(rows, 1);
		// Robolectric records the start for a result instead of launching it, so the station list
		// is built from the recorded intent.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		final Activity stations = Robolectric.buildActivity(StationListActivity.class, request.intent).setup().get();
		final ListView stationRows = (ListView) stations.findViewById(R.id.station_list);
		// The station list's adapter is set only once the stations arrive from the server, so the
		// test polls for it.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return stationRows.getAdapter() != null;
			}
		});
		idle();
		assertEquals("Oxford Airport", title(stationRows, 0));
		assertEquals("London Heathrow Airport", title(stationRows, 1));
		click(stationRows, 1);
		assertTrue(stations.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(stations).getResultCode());
		// The result is delivered to the properties screen by hand with the station screen's
		// result intent.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(stations).getResultIntent());
		idle();
		assertEquals("EGLL London Heathrow Airport", summary(rows, 1));
		// Once a station is chosen, the current row drops its Default prefix and shows METAR.
		assertEquals("METAR", summary(rows, 0));

		click(rows, 2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The first forecast entry is the default one.
		assertEquals("Default (met.no)", dialog.getListView().getItemAtPosition(0).toString());
		shadowOf(dialog).clickOnItem(indexOf(dialog, "Foreca"));
		idle();
		assertEquals("Foreca", summary(rows, 2));

		// Back finishes the screen with the location id as its result.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		assertEquals(OXFORD, shadowOf(activity).getResultIntent().getStringExtra("extra_location_id"));

		// A new LocationManager, separate from the screen, builds the requests, so the choices
		// have to be kept on the location itself.
		LocationManager manager = new LocationManager(RuntimeEnvironment.getApplication());
		WeatherRequest current = manager.createWeatherRequest(OXFORD, "current");
		assertEquals("metar", current.providerId);
		assertEquals("EGLL", current.stationId);
		assertEquals("foreca", manager.createWeatherRequest(OXFORD, "forecast").providerId);
		// Loading the request through the proxy checks that the returned weather names station
		// EGLL.
		final WeatherLoadTask load = new WeatherLoadTask(current);
		load.start();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return load.isFinished();
			}
		});
		// The station id is read from the weather/station object of the loaded JSON.
		assertEquals("EGLL", JsonUtil.getString(JsonUtil.getJSONObject(load.getJson(), "weather/station"), "id"));
	}

	@Test
	public void aCurrentProviderPickedFromTheListWithItsWeatherDropsTheStation() throws Exception {
		Activity activity = Robolectric.buildActivity(WeatherPropertiesActivity.class, createIntent()).setup().get();
		ListView rows = (ListView) activity.findViewById(R.id.weatherList);
		click(rows, 0);
		final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		final int owm = indexOf(dialog, "Open Weather Map");
		// Provider entries gain a degree sign once their current weather has loaded, and the test
		// waits for that before clicking.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return dialog.getListView().getItemAtPosition(owm).toString().contains("°");
			}
		});
		shadowOf(dialog).clickOnItem(owm);
		idle();
		assertEquals("Open Weather Map", summary(rows, 0));
		assertEquals("owm", myInfo.getCurrentProviderId());
		// Picking Open Weather Map in the list clears the location's station.
		assertNull(myInfo.getStationInfo());
		assertEquals("owm", new LocationManager(RuntimeEnvironment.getApplication()).createWeatherRequest(OXFORD, "current").providerId);
	}

	private static Intent createIntent() {
		return new Intent(RuntimeEnvironment.getApplication(), WeatherPropertiesActivity.class)
				.putExtra("extra_location_id", OXFORD)
				.putExtra("defaultCurrentProviderId", "metar")
				.putExtra("defaultForecastProviderId", "yrno")
				.putExtra("arg_show_location_name", true);
	}

	/**
	 * Matches by prefix, because entries can carry text after the provider name; the first match
	 * wins, and no match throws an AssertionError.
	 */
	private static int indexOf(AlertDialog dialog, String label) {
		for (int i = 0; i < dialog.getListView().getCount(); i++) {
			if (dialog.getListView().getItemAtPosition(i).toString().startsWith(label)) return i;
		}
		throw new AssertionError("no item " + label);
	}

	private static void click(ListView list, int position) {
		idle();
		// The child index is used as the position, which holds only while the list starts at its
		// first row.
		list.performItemClick(list.getChildAt(position), position, position);
		idle();
	}

	private static String title(ListView list, int position) {
		return ((TextView) list.getChildAt(position).findViewById(R.id.title)).getText().toString();
	}

	private static String summary(ListView list, int position) {
		// Idles so pending updates have reached the row before its summary is read.
		idle();
		return ((TextView) list.getChildAt(position).findViewById(R.id.summary)).getText().toString();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls the condition, idling the looper and sleeping 5 ms each round so work on other threads
	 * can finish, and fails after 10 s of wall time.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			idle();
			Thread.sleep(5);
		}
	}
}
