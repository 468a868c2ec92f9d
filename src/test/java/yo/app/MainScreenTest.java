/*
 * Builds MainActivity under Robolectric for the home, whose record setUp points at the meadow
 * landscape, and checks the running screen through AppProbe. It reads what is loaded, the texts of
 * the controls, and values taken on the GL thread through gl(). Most tests first wait in
 * waitForScene for the landscape to load and the wait screen to hide. They then drive the screen
 * with touch and key events sent to the GL surface, taps on display objects, or results handed
 * back from started activities. newScreen tears the activity down and builds another over the same
 * stored settings, as a restart would.
 */
package yo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.host.HostBoot.idleFor;
import static yo.host.HostBoot.waitUntil;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import rs.lib.AppUtils;
import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.DisplayObjectContainer;
import rs.lib.gui.Button2;
import rs.lib.gui.HighlightBox;
import rs.lib.json.JsonUtil;
import rs.lib.time.DateUtils;
import rs.lib.time.Moment;

import yo.app.activity.MainActivity;
import yo.app.activity.MainFragment;
import yo.host.Host;
import yo.host.HostBoot;
import yo.host.StartedApp;
import yo.host.model.HostModel;
import yo.host.model.provider.HostModel2;
import yo.host.model.provider.OfferSettings;
import yo.host.model.provider.SlidePanelOptions;
import yo.host.ui.alarm.AlarmListActivity;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.host.ui.location.organizer.LocationSearchView;
import yo.host.ui.options.UnitsSettingsActivity;
import yo.host.ui.weather.WeatherPropertiesActivity;
import yo.lib.landscape.LandscapeRegistry;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.WeatherManager;
import yo.lib.stage.landscape.LandscapeHostEvent;
import yo.lib.ui.forecastPanel.DayTile;
import yo.lib.ui.timeBar.WeatherLayer;
import yo.lib.ui.weather.WeatherIcon;
import yo.lib.ui.weather.WeatherStatePanel;

/**
 * The main screen of the started app: the scene of the location shown, loaded under the
 * wait screen, and what the screens it opens send back; the gestures on its GL view. The
 * main looper runs on a clock of the test's own, without the app's jobs; the fling measures its
 * speed with System.currentTimeMillis(), which instrumenting rs.lib.ui ties to that clock.
 */
@Config(instrumentedPackages = {"rs.lib.ui"})
public class MainScreenTest extends StartedApp {
	private static final String OXFORD = "2640729";
	// Landscape id that setUp puts on the home's record, so it is the first one the screen loads.
	private static final String MEADOW = "http://landscape.example/l/oxfordmeadow";

	private ActivityController<MainActivity> myController;
	private MainFragment myFragment;
	private App myApp;

	@Before
	public void setUp() throws Exception {
		// The home is selected before the activity is built, so the screen opens on it.
		Host.geti().getModel().getLocationManager().selectLocation(Location.ID_HOME, true);
		LocationInfoCollection.geti().get(OXFORD).setLandscapeId(MEADOW);
		myController = Robolectric.buildActivity(MainActivity.class).setup();
		myFragment = (MainFragment) myController.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
		myApp = myFragment.getAppController();
	}

	@After
	public void tearDown() {
		// AppProbe.destroy gets the paused and stopped controller to finish the teardown.
		AppProbe.destroy(myController.pause().stop());
	}

	@Test
	public void theLocationsLandscapeLoadsUnderTheWaitScreen() throws Exception {
		// String.valueOf turns a null into text, so the poll works before anything has been
		// reported.
		waitUntil(() -> String.valueOf(AppProbe.landscape(myApp)).endsWith("; loading " + MEADOW));
		assertTrue(AppProbe.waitScreen(myApp).startsWith("shown"));
		// The place's name and temperature appear while the wait screen still covers the scene.
		waitUntil(() -> AppProbe.texts(myApp).matches("Oxford \\|  -?\\d+°"));
		assertTrue(AppProbe.waitScreen(myApp).startsWith("shown"));

		waitUntil(() -> AppProbe.waitScreen(myApp).equals("hidden"));
		assertEquals(MEADOW + ", loaded", AppProbe.landscape(myApp));
		// the controls: the clock, the temperature, the day's hours and temperatures, the forecast's
		// days from today, the location
		String texts = AppProbe.texts(myApp);
		assertTrue(texts, texts.matches("\\d{1,2}:\\d\\d( am)? \\| -?\\d+° \\| .* \\| Today \\| -?\\d+°/-?\\d+° \\| [A-Z][a-z]{2} \\| .* \\| Oxford"));
	}

	@Test
	public void theLandscapeChosenInTheOrganizerIsShownToTry() throws Exception {
		waitForScene();
		myFragment.openLandscapeOrganizer(null);
		ShadowActivity activity = shadowOf(myController.get());
		Intent open = activity.getNextStartedActivity();
		assertEquals(LandscapeOrganizerActivity.class.getName(), open.getComponent().getClassName());
		// The organizer is given the home's resolved id.
		assertEquals(OXFORD, open.getStringExtra("resolvedLocationId"));
		// it lists the location's own landscape, marked, then the built-in ones; the valley is tapped
		Activity organizer = Robolectric.buildActivity(LandscapeOrganizerActivity.class, open).setup().get();
		idleFor(100);
		GridView grid = (GridView) organizer.findViewById(R.id.grid);
		// One cell for the location's own landscape, plus one for each built-in id.
		assertEquals(1 + LandscapeRegistry.landscapeIds.length, grid.getCount());
		assertTrue(grid.getChildAt(0).findViewById(R.id.selector).isActivated());
		// Offset by 1 for the location's own cell in front.
		int valley = 1 + Arrays.asList(LandscapeRegistry.landscapeIds).indexOf("com.yowindow.valley");
		assertEquals("Valley (Demo)", ((TextView) grid.getChildAt(valley).findViewById(R.id.text)).getText().toString());
		grid.performItemClick(grid.getChildAt(valley), valley, valley);

		// The organizer's result intent is fed back to the main activity as its activity result.
		activity.receiveResult(open, Activity.RESULT_OK, shadowOf(organizer).getResultIntent());
		waitUntil(() -> AppProbe.landscape(myApp).equals("com.yowindow.valley, loaded, preview"));
		// Chosen in the organizer, it is only a preview; the home's record still holds the meadow.
		assertEquals(MEADOW, LocationInfoCollection.geti().get(OXFORD).getLandscapeId());
		// the preview bar keeps it for the location
		waitUntil(() -> AppProbe.waitScreen(myApp).equals("hidden"));
		assertTrue(AppProbe.texts(myApp).contains("Landscape - Preview | Select | Cancel"));
		tap(() -> button("Select"));
		waitUntil(() -> AppProbe.landscape(myApp).equals("com.yowindow.valley, loaded"));
		assertEquals("com.yowindow.valley", LocationInfoCollection.geti().get(OXFORD).getLandscapeId());
		assertFalse(AppProbe.texts(myApp).contains("Select"));
		// the default entry drops the choice: the location's own landscape, its record's, shows
		ServerLocationInfoLoadTask record = new ServerLocationInfoLoadTask(new ServerLocationInfoRequest(OXFORD), Host.geti().getModel().getLocationManager());
		record.start();
		waitUntil(record::isFinished);
		myFragment.openLandscapeOrganizer(null);
		open = activity.getNextStartedActivity();
		organizer = Robolectric.buildActivity(LandscapeOrganizerActivity.class, open).setup().get();
		idleFor(100);
		grid = (GridView) organizer.findViewById(R.id.grid);
		// Cell 0 is the location's own entry.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		activity.receiveResult(open, Activity.RESULT_OK, shadowOf(organizer).getResultIntent());
		waitUntil(() -> AppProbe.landscape(myApp).equals(MEADOW + ", loaded"));
	}

	@Test
	public void theScreenGoesWithTheTownShownAndNothingThrows() throws Exception {
		waitForScene();
		AppProbe.chooseLandscape(myApp, "com.yowindow.town");
		waitUntil(() -> AppProbe.landscape(myApp).equals("com.yowindow.town, loaded"));
		List<Throwable> thrown = new ArrayList<Throwable>();
		// Collects whatever the GL thread throws without catching while the screen is torn down
		// and rebuilt.
		myApp.glThreadController.getThread().setUncaughtExceptionHandler((thread, e) -> thrown.add(e));
		newScreen();
		// Comparing the list's text puts any throwable into the failure message.
		assertEquals("[]", thrown.toString());
	}

	@Test
	public void aLandscapeThatFailsToLoadShowsItsErrorOverTheSky() throws Exception {
		waitForScene();
		myFragment.openLandscapeOrganizer(null);
		Intent open = shadowOf(myController.get()).getNextStartedActivity();
		// A result naming an id for which there is no landscape info.
		shadowOf(myController.get()).receiveResult(open, Activity.RESULT_OK, new Intent().putExtra("selectedLandscapeId", "com.yowindow.moon"));
		String error = "LandscapeClassLoadTask.doInit(), LandscapeInfo not found, id=com.yowindow.moon";
		// The failed load falls back to the sky landscape, which carries the error and the preview
		// mark.
		waitUntil(() -> AppProbe.landscape(myApp).startsWith("com.yowindow.sky, load error"));
		assertEquals("com.yowindow.sky, load error: " + error + ", preview", AppProbe.landscape(myApp));
		waitUntil(() -> AppProbe.texts(myApp).contains("Landscape \"Sky\" " + error + " | Retry"));
	}

	@Test
	public void theLandscapesClockOpensTheAlarmsAndItsUrlIsKept() throws Exception {
		waitForScene();
		// Waits until the loaded landscape's id is recorded under urlHistory in the prefs JSON.
		waitUntil(() -> JsonUtil.getJSONObject(HostModel2.getPrefs(false).getJson(), "urlHistory").has(MEADOW));
		AppProbe.onGl(myApp, () -> {
			// Dispatched on the GL thread, as an event the landscape's clock would send.
			myApp.getStage().getLandscape().onHostEvent.dispatch(new LandscapeHostEvent("openAlarmClock"));
			return null;
		});
		// The activity is started from the application context, so the intent is read from the
		// application's shadow.
		Intent alarms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AlarmListActivity.class.getName(), alarms.getComponent().getClassName());
	}

	@Test
	public void aPlaceChosenInTheSearchBringsItsLandscape() throws Exception {
		waitForScene();
		LocationManager manager = Host.geti().getModel().getLocationManager();
		// The record is loaded first, so its landscape id is known before the switch.
		ServerLocationInfoLoadTask info = new ServerLocationInfoLoadTask(new ServerLocationInfoRequest("2643743"), manager);
		info.start();
		waitUntil(info::isFinished);
		myFragment.getLocationController().selectLocation("2643743", false);
		// the server's, unless the first launch found London for the install and gave it the village
		String landscape = info.getInfo().getLandscapeId();
		waitUntil(() -> AppProbe.landscape(myApp).equals(landscape + ", loaded"));
		assertEquals("London", AppProbe.onGl(myApp, () -> myApp.getLocationHolder().getLocation().getInfo().getName()));
	}

	@Test
	public void thePausedScreenStopsItsStage() throws Exception {
		waitForScene();
		assertTrue(AppProbe.onGl(myApp, () -> myApp.getStage().isPlay()));
		myController.pause();
		// Pausing the activity stops the stage and resuming starts it again. Both are polled,
		// because the change reaches the GL thread later.
		waitUntil(() -> !AppProbe.onGl(myApp, () -> myApp.getStage().isPlay()));
		myController.resume();
		waitUntil(() -> AppProbe.onGl(myApp, () -> myApp.getStage().isPlay()));
	}

	@Test
	public void theUiColoursFollowTheWeatherAndTheSun() throws Exception {
		waitForScene();
		// Clear sky with a sun elevation of 40 gives backgroundAlpha 0.45 and alpha 1. Overcast
		// raises the background to 0.6. An elevation of −30 dims alpha to 0.6 and sets the
		// background to 0.55.
		showSky("clear", 40);
		waitUntil(() -> style("backgroundAlpha") == 0.45f && style("alpha") == 1);
		showSky("overcast", 40);
		waitUntil(() -> style("backgroundAlpha") == 0.6f);
		showSky("clear", -30);
		waitUntil(() -> style("alpha") == 0.6f && style("backgroundAlpha") == 0.55f);
	}

	@Test
	public void aOneFingerDragScrollsTimeAndADoubleTapGoesBackToLive() throws Exception {
		waitForScene();
		// Wall time before the drag, against which the shown time is compared.
		long start = System.currentTimeMillis();
		// a move within the touch slop is no drag, and the tap after the double tap timeout hides
		// the controls
		touch(MotionEvent.ACTION_DOWN, 100, 300);
		// One pixel short of the touch slop, so the move is not a drag.
		touch(MotionEvent.ACTION_MOVE, 100 + AppUtils.touchSlop - 1, 300);
		touch(MotionEvent.ACTION_UP, 100 + AppUtils.touchSlop - 1, 300);
		assertTrue(gl(() -> myApp.getLocationHolder().getMomentModel().moment.isLive()));
		waitUntil(() -> !gl(() -> myApp.getView().screen.isHudVisible()));

		touch(MotionEvent.ACTION_DOWN, 10, 300);
		for (int i = 1; i <= 4; i++) {
			// Four moves of a quarter of scrollRange each; dragging a full scrollRange moves the
			// shown time about 5 hours.
			touch(MotionEvent.ACTION_MOVE, 10 + AppUtils.scrollRange * i / 4, 300);
		}
		long shown = gl(() -> myApp.getLocationHolder().getMomentModel().moment.getGmt().getTime());
		// 5 hours after start, within a 120000 ms (two-minute) tolerance.
		assertEquals(start + 5 * 3600000L, shown, 120000);
		touch(MotionEvent.ACTION_UP, 10 + AppUtils.scrollRange, 300);
		// the fling goes on from the drag's speed
		waitUntil(() -> gl(() -> myApp.getLocationHolder().getMomentModel().moment.getGmt().getTime()) > shown + 60000);

		// A second passes before the double tap.
		idleFor(1000);
		touch(MotionEvent.ACTION_DOWN, 100, 300);
		touch(MotionEvent.ACTION_UP, 100, 300);
		touch(MotionEvent.ACTION_DOWN, 100, 300);
		touch(MotionEvent.ACTION_UP, 100, 300);
		waitUntil(() -> gl(() -> myApp.getLocationHolder().getMomentModel().moment.isLive()));
		idleFor(1000);
		assertFalse("a double tap is no tap", gl(() -> myApp.getView().screen.isHudVisible()));
	}

	@Test
	public void aTwoFingerDragScrollsTheLandscape() throws Exception {
		waitForScene();
		float scroll = gl(() -> myApp.getStage().getLandscape().getScrollX());
		touch(MotionEvent.ACTION_DOWN, 300, 300);
		// The second finger comes down: ACTION_POINTER_DOWN, with pointer index 1 shifted into the
		// action's index bits.
		touch2(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300);
		// Both fingers move left by 50 px, twice.
		touch2(MotionEvent.ACTION_MOVE, 250);
		touch2(MotionEvent.ACTION_MOVE, 200);
		waitUntil(() -> gl(() -> myApp.getStage().getLandscape().getScrollX()) < scroll);
		// A two-finger drag leaves time live.
		assertTrue(gl(() -> myApp.getLocationHolder().getMomentModel().moment.isLive()));
	}

	@Test
	public void aDragOfTimeSlidesTheLiveButtonInAndItsTapGoesBackToLive() throws Exception {
		waitForScene();
		// The cursor's place at live time, compared after the drag and again after the return.
		float liveCursor = gl(() -> myApp.getView().screen.getTimeBar().getCursor().getX());
		assertFalse(AppProbe.texts(myApp).contains("LIVE"));
		touch(MotionEvent.ACTION_DOWN, 10, 300);
		for (int i = 1; i <= 4; i++) {
			touch(MotionEvent.ACTION_MOVE, 10 + AppUtils.scrollRange * i / 4, 300);
		}
		touch(MotionEvent.ACTION_UP, 10 + AppUtils.scrollRange, 300);
		// The live button slides in until its x equals the screen's side margin.
		waitUntil(() -> gl(() -> liveButton().isVisible() && liveButton().getX() == myApp.getView().screen.sideMargin));
		assertTrue(AppProbe.texts(myApp).contains("LIVE"));
		assertTrue("the cursor moved on", gl(() -> myApp.getView().screen.getTimeBar().getCursor().getX()) > liveCursor);

		// once the fling has ended
		long[] shown = {0};
		// Java evaluates the left operand first, so the old value is compared with the new read
		// before it is stored. Two equal reads in a row mean time has stopped moving; the start
		// value of 0 makes the first poll fail.
		waitUntil(() -> shown[0] == (shown[0] = gl(() -> getMoment().getGmt().getTime())));
		tap(this::liveButton);
		waitUntil(() -> gl(() -> getMoment().isLive()) && !AppProbe.texts(myApp).contains("LIVE"));
		// Back within 1 px of where the cursor was at live time.
		assertEquals(liveCursor, gl(() -> myApp.getView().screen.getTimeBar().getCursor().getX()), 1);
	}

	@Test
	public void aDayTappedInTheForecastIsShown() throws Exception {
		waitForScene();
		assertTrue(gl(() -> tile(0).isToday));
		tap(() -> tile(2));
		waitUntil(() -> !gl(() -> getMoment().isLive()));
		// The shown local day is 2 days after the place's current day.
		assertEquals(2, (long) gl(() -> DateUtils.daysBetween(getMoment().getLocalTime(), DateUtils.getShiftedNow(getMoment().getTimeZone()))));
		assertEquals(gl(() -> tile(2)), gl(() -> myApp.getView().screen.getForecastPanel().getSelectedTile()));
		// Leaving live time brings up the live button.
		waitUntil(() -> AppProbe.texts(myApp).contains("LIVE"));

		tap(() -> tile(0));
		// Tapping today's tile returns to live time.
		waitUntil(() -> gl(() -> getMoment().isLive()));
	}

	/**
	 * The first key gives the forecast panel the focus; then right goes a day on, and left back,
	 * from tomorrow to live time, where it stays.
	 */
	@Test
	public void theDpadGoesDayByDayBackToLiveTime() throws Exception {
		waitForScene();
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue(gl(() -> getMoment().isLive()));
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(2, (long) gl(() -> DateUtils.daysBetween(getMoment().getLocalTime(), DateUtils.getShiftedNow(getMoment().getTimeZone()))));
		assertEquals(gl(() -> tile(2)), gl(() -> myApp.getView().screen.getForecastPanel().getSelectedTile()));
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(1, (long) gl(() -> DateUtils.daysBetween(getMoment().getLocalTime(), DateUtils.getShiftedNow(getMoment().getTimeZone()))));
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		assertTrue(gl(() -> getMoment().isLive()));
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		// A further left at live time stays live.
		assertTrue(gl(() -> getMoment().isLive()));
		assertEquals(gl(() -> tile(0)), gl(() -> myApp.getView().screen.getForecastPanel().getSelectedTile()));
	}

	@Test
	public void theMenuOpensTheSideMenuWhoseItemsOpenTheirScreens() throws Exception {
		waitForScene();
		// The menu button opens an AlertDialog with a list of items.
		tap(() -> myApp.getView().screen.getTopBar().getToolbar().rightButton);
		waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		assertEquals("Units", menu.getItemAtPosition(0).toString());
		// Item 0 opens the units settings.
		menu.performItemClick(null, 0, 0);
		assertEquals(UnitsSettingsActivity.class.getName(), shadowOf(myController.get()).getNextStartedActivity().getComponent().getClassName());

		tap(() -> myApp.getView().screen.getTopBar().getToolbar().rightButton);
		// Waits for a new menu dialog rather than the one already opened.
		waitUntil(() -> ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != menu);
		assertEquals("Help", ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getItemAtPosition(5).toString());
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 5, 5);
		// Item 5 shows help as a dialog with a list of pages.
		assertTrue("help's first page", ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list)).getCount() > 0);
	}

	@Test
	public void theLocationButtonOpensTheSearchAndThePlacePickedIsShown() throws Exception {
		waitForScene();
		tap(() -> myApp.getView().screen.getTopBar().getLocationButtonController().getButton());
		LocationSearchView search = (LocationSearchView) myController.get().findViewById(R.id.search_view);
		// Before anything is typed, the search lists a single item.
		waitUntil(() -> search.getItems().size() == 1);
		((EditText) myController.get().findViewById(R.id.search_input)).setText("Lon");
		waitUntil(() -> search.getItems().size() > 0 && search.getItems().get(0).title.startsWith("London"));
		((RecyclerView) myController.get().findViewById(R.id.search_list)).getChildAt(0).performClick();
		waitUntil(() -> AppProbe.texts(myApp).endsWith(" | London"));
		assertEquals("2643743", gl(() -> myApp.getModel().getLocation().getResolvedId()));
	}

	@Test
	public void aWeatherUpdateThatFailsShowsItsErrorAndReloadLoadsIt() throws Exception {
		waitForScene();
		// once the screen's first weather download, and any other of the place's current weather
		// (which a reload joins), has ended
		waitUntil(() -> myApp.getModel().getLocation().weather.getWeatherTask() == null && WeatherManager.geti().findWeatherTask(OXFORD, "current") == null);
		// The test server stops serving weather, so the reload fails and shows its reload button.
		// The finally block turns the service back on even if the wait fails.
		HostBoot.server().setWeatherInService(false);
		try {
			myApp.getModel().getLocation().weather.reload(true);
			waitUntil(() -> gl(() -> weatherState().getReloadButton().isVisible()));
		} finally {
			HostBoot.server().setWeatherInService(true);
		}
		// With service back, the reload button loads the weather, and the panel's text then starts
		// with Observed.
		tap(() -> weatherState().getReloadButton());
		waitUntil(() -> gl(() -> AppProbe.texts(weatherState())).startsWith("Observed"));
		// A tap on the weather panel opens the weather details screen.
		tap(this::weatherState);
		waitUntil(() -> shadowOf(myController.get()).peekNextStartedActivity() != null);
		assertEquals(WeatherPropertiesActivity.class.getName(), shadowOf(myController.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theChanceOfRainIsShown() throws Exception {
		waitForScene();
		AppProbe.onGl(myApp, () -> {
			MomentModel model = getModel();
			model.weather.sky.precipitation.mode = "rain";
			model.weather.sky.precipitation.probability = 0.4f;
			// The weather delta request makes the screen take up the new precipitation; 0.4 is
			// shown as 40%.
			model.requestDelta().weather = true;
			return null;
		});
		waitUntil(() -> AppProbe.texts(myApp).contains("Rain chance  | 40%"));
	}

	/**
	 * Every 6 hours, every 3 on a bar wider than 900 dp.
	 */
	@Test
	public void theTimeBarLabelsTheHoursIn12Or24HourFormat() throws Exception {
		waitForScene();
		// The next day's tile, so the bar shows a whole day away from live time.
		tap(() -> tile(1));
		waitUntil(() -> hourLabels().equals("12 am | 6 am | 12:00 | 6:00 | 12 am"));
		// The 24-hour setting plus a time-changed broadcast switches the labels.
		Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.TIME_12_24, "24");
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		waitUntil(() -> hourLabels().equals("0:00 | 6:00 | 12:00 | 18:00 | 24:00"));
		gl(() -> {
			// A stage 1000 wide brings 3-hour steps.
			myApp.getView().screen.stage.setSize(1000, 400);
			return null;
		});
		waitUntil(() -> hourLabels().equals("0:00 | 3:00 | 6:00 | 9:00 | 12:00 | 15:00 | 18:00 | 21:00 | 24:00"));
	}

	/**
	 * Tomorrow's 24 hourly forecasts: the icons that would cover others by more than their margins
	 * are left out. An icon blended into the place of a hidden one may sit one margin further over
	 * its neighbour.
	 */
	@Test
	public void theForecastIconsAreThinnedWhereTheyWouldOverlap() throws Exception {
		waitForScene();
		tap(() -> tile(1));
		waitUntil(() -> !gl(() -> getMoment().isLive()));
		List<WeatherIcon> icons = gl(() -> {
			List<WeatherIcon> shown = new ArrayList<>();
			// Only the weather layer's visible icons count, and they are sorted by x.
			for (DisplayObject icon : AppProbe.find(myApp.getView().screen.getTimeBar(), WeatherLayer.class).children) {
				if (icon.isVisible()) shown.add((WeatherIcon) icon);
			}
			shown.sort((a, b) -> Float.compare(a.getX(), b.getX()));
			return shown;
		});
		// More than one and fewer than 12 shown, so some were thinned out.
		assertTrue(icons.size() + " icons", icons.size() > 1 && icons.size() < 12);
		// Three margins of 4 dp each, in pixels; at density 1.5 that is 18 px.
		float margins = 3 * 4 * AppUtils.displayDensity;
		for (int i = 1; i < icons.size(); i++) {
			// Each icon starts no earlier than the previous one's right edge, less those margins.
			assertTrue(icons.get(i).getX() + " after " + icons.get(i - 1).getX(), icons.get(i).getX() >= icons.get(i - 1).getX() + icons.get(i - 1).getWidth() - margins);
		}
	}

	@Test
	public void theSlidePanelClosesOnADragUpAndStaysClosed() throws Exception {
		waitForScene();
		assertTrue(gl(() -> myApp.getView().screen.getSlidePanel().isOpen()));
		float clockY = gl(() -> myApp.getView().screen.getTimeBar().getTimeIndicator().getY());
		// A drag of 80 px upward across the time indicator, in steps of 20.
		drag(160, clockY + 40, clockY - 40);
		waitUntil(() -> !SlidePanelOptions.isOpen());
		// When closed, the panel sits one slider cell above zero, within 1 px.
		assertEquals(-gl(() -> myApp.getView().screen.getSlidePanel().getSlider().getCellSize()), gl(() -> myApp.getView().screen.getSlidePanel().getY()), 1);

		newScreen();
		waitForScene();
		// The closed state is stored, and the new screen reads it.
		assertFalse(gl(() -> myApp.getView().screen.getSlidePanel().isOpen()));
		// under the top bar
		drag(160, clockY, clockY + 80);
		waitUntil(SlidePanelOptions::isOpen);
	}

	/**
	 * In the free edition (this build is the full one), with the flag on, the menu button is
	 * highlighted until the menu opens.
	 */
	@Test
	public void theMenuButtonPointsToTheFlaggedFeatureUntilTheMenuOpens() throws Exception {
		// The edition and the flag are set before newScreen, so the rebuilt screen sees them.
		HostModel.edition = HostModel.Edition.FREE;
		JsonUtil.getJSONObject(HostModel2.getPrefs(true).getJson(), "featureFlags", true).put("feature_enabled", true);
		// Reloads the flags from the prefs JSON that was just edited.
		Host.geti().getFeatureFlags().load();
		newScreen();
		waitForScene();
		assertTrue(gl(() -> menuSkin().isHighlighting()));
		tap(() -> myApp.getView().screen.getTopBar().getToolbar().rightButton);
		// Opening the menu marks side_menu as seen, which ends the highlight.
		waitUntil(() -> OfferSettings.isFeatureSeen("side_menu"));
		assertFalse(gl(() -> menuSkin().isHighlighting()));
	}

	private void touch(int action, float x, float y) {
		AppProbe.touch(myApp, action, x, y);
	}

	/**
	 * Two fingers 50 px apart, the first at x.
	 */
	private void touch2(int action, float x) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = x + 50 * i;
			coords[i].y = 300;
		}
		// Down time and event time are both now, on the uptime clock that MotionEvent uses.
		long time = SystemClock.uptimeMillis();
		// Two pointers; then meta state 0, button state 0, precision 1 by 1, device 0, edge flags
		// 0, source 0 and flags 0.
		MotionEvent event = MotionEvent.obtain(time, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		myApp.getView().glSurface.dispatchTouchEvent(event);
		event.recycle();
		// An empty GL job and 20 ms of idle let the touch reach the scene before the next one.
		gl(() -> null);
		idleFor(20);
	}

	private void tap(Callable<DisplayObject> control) {
		AppProbe.tap(myApp, control);
	}

	private void key(int code) {
		myApp.getView().glSurface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		// The empty GL job returns only once the GL thread has reached it, after the key's work.
		gl(() -> null);
	}

	/**
	 * The main screen made anew, as when the app starts again.
	 */
	private void newScreen() {
		AppProbe.destroy(myController.pause().stop());
		myController = Robolectric.buildActivity(MainActivity.class).setup();
		myFragment = (MainFragment) myController.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
		myApp = myFragment.getAppController();
	}

	private void drag(float x, float fromY, float toY) {
		// Down, four even steps, then up. From clockY + 40 to clockY − 40, each step is −20.
		touch(MotionEvent.ACTION_DOWN, x, fromY);
		for (int i = 1; i <= 4; i++) {
			touch(MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 4);
		}
		touch(MotionEvent.ACTION_UP, x, toY);
	}

	private String hourLabels() {
		return gl(() -> AppProbe.texts(myApp.getView().screen.getTimeBar().getTimeLayer()));
	}

	private HighlightBox menuSkin() {
		return (HighlightBox) myApp.getView().screen.getTopBar().getToolbar().rightButton.getUpFace();
	}

	/**
	 * The shown button of the label.
	 */
	private static Button2 button(DisplayObject object, String label) {
		// Hidden subtrees are skipped, so only a button that is shown can be found.
		if (!object.isVisible()) return null;
		if (object instanceof Button2 && ((Button2) object).getLabel() != null && label.equals(((Button2) object).getLabel().getText())) return (Button2) object;
		if (!(object instanceof DisplayObjectContainer)) return null;
		for (DisplayObject child : ((DisplayObjectContainer) object).children) {
			Button2 found = button(child, label);
			if (found != null) return found;
		}
		return null;
	}

	private Button2 button(String label) {
		return button(myApp.getView().screen, label);
	}

	private WeatherStatePanel weatherState() {
		return AppProbe.find(myApp.getView().screen, WeatherStatePanel.class);
	}

	private Button2 liveButton() {
		return myApp.getView().screen.getLiveButtonController().getButton();
	}

	private DayTile tile(int index) {
		// The tile's index in the container counts days, with 0 for today as these tests use it.
		return (DayTile) myApp.getView().screen.getForecastPanel().getTileContainer().getChildAt(index);
	}

	private MomentModel getModel() {
		return myApp.getModel().getMomentModel();
	}

	private Moment getMoment() {
		return myApp.getModel().getMomentModel().moment;
	}

	private <T> T gl(Callable<T> job) {
		return AppProbe.onGl(myApp, job);
	}

	/**
	 * The weather of the scene's moment takes the clouds, the sun the elevation.
	 */
	private void showSky(String clouds, float sunElevation) {
		AppProbe.onGl(myApp, () -> {
			MomentModel model = myApp.getLocationHolder().getMomentModel();
			model.weather.sky.clouds.setValue(clouds);
			model.weather.sky.cloudsNext.setValue(clouds);
			// Sets the sun's elevation and invalidates the astro model so it is read again; the
			// delta request makes the weather be applied.
			model.astro.debugSunElevation = sunElevation;
			model.astro.invalidate();
			model.requestDelta().weather = true;
			return null;
		});
	}

	private float style(String name) {
		// The renderer's alpha value for the named style.
		return AppProbe.onGl(myApp, () -> myApp.getView().screen.stage.getRenderer().getAlpha(name));
	}

	/**
	 * Until the location's landscape is shown and the wait screen gone.
	 */
	private void waitForScene() throws Exception {
		waitUntil(() -> AppProbe.landscape(myApp).equals(MEADOW + ", loaded") && AppProbe.waitScreen(myApp).equals("hidden"));
	}

}
