package yo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import rs.lib.AppUtils;
import rs.lib.json.JsonUtil;

import yo.app.activity.MainActivity;
import yo.app.activity.MainFragment;
import yo.host.Host;
import yo.host.StartedApp;
import yo.host.model.provider.HostModel2;
import yo.host.ui.alarm.AlarmListActivity;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.stage.landscape.LandscapeHostEvent;

/**
 * The main screen of the started app (job 38): the scene of the location shown, loaded under the
 * wait screen, and what the screens it opens send back; the gestures on its GL view (job 41). The
 * main looper runs on a clock of the test's own, without the app's jobs; the fling measures its
 * speed with System.currentTimeMillis(), which instrumenting rs.lib.ui ties to that clock.
 */
@Config(instrumentedPackages = {"rs.lib.ui"})
public class MainScreenTest extends StartedApp {
	private static final String OXFORD = "2640729";
	private static final String MEADOW = "http://landscape.example/l/oxfordmeadow";

	private ActivityController<MainActivity> myController;
	private MainFragment myFragment;
	private App myApp;

	@Before
	public void setUp() throws Exception {
		Host.geti().getModel().getLocationManager().selectLocation(Location.ID_HOME, true);
		LocationInfoCollection.geti().get(OXFORD).setLandscapeId(MEADOW);
		myController = Robolectric.buildActivity(MainActivity.class).setup();
		myFragment = (MainFragment) myController.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
		myApp = myFragment.getAppController();
	}

	@After
	public void tearDown() {
		myController.pause().stop().destroy();
	}

	@Test
	public void theLocationsLandscapeLoadsUnderTheWaitScreen() throws Exception {
		waitUntil(() -> String.valueOf(AppProbe.landscape(myApp)).endsWith("; loading " + MEADOW));
		assertTrue(AppProbe.waitScreen(myApp).startsWith("shown"));
		waitUntil(() -> AppProbe.texts(myApp).matches("Oxford \\|  -?\\d+°"));
		assertTrue(AppProbe.waitScreen(myApp).startsWith("shown"));

		waitUntil(() -> AppProbe.waitScreen(myApp).equals("hidden"));
		assertEquals(MEADOW + ", loaded", AppProbe.landscape(myApp));
		assertEquals("", AppProbe.texts(myApp));
	}

	@Test
	public void theLandscapeChosenInTheOrganizerIsShownToTry() throws Exception {
		waitForScene();
		myFragment.openLandscapeOrganizer(null);
		ShadowActivity activity = shadowOf(myController.get());
		Intent open = activity.getNextStartedActivity();
		assertEquals(LandscapeOrganizerActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(OXFORD, open.getStringExtra("resolvedLocationId"));

		activity.receiveResult(open, Activity.RESULT_OK, new Intent().putExtra("selectedLandscapeId", "com.yowindow.valley"));
		waitUntil(() -> AppProbe.landscape(myApp).equals("com.yowindow.valley, loaded, preview"));
		assertEquals(MEADOW, LocationInfoCollection.geti().get(OXFORD).getLandscapeId());
	}

	@Test
	public void aLandscapeThatFailsToLoadShowsItsErrorOverTheSky() throws Exception {
		waitForScene();
		myFragment.openLandscapeOrganizer(null);
		Intent open = shadowOf(myController.get()).getNextStartedActivity();
		shadowOf(myController.get()).receiveResult(open, Activity.RESULT_OK, new Intent().putExtra("selectedLandscapeId", "com.yowindow.moon"));
		String error = "LandscapeClassLoadTask.doInit(), LandscapeInfo not found, id=com.yowindow.moon";
		waitUntil(() -> AppProbe.landscape(myApp).startsWith("com.yowindow.sky, load error"));
		assertEquals("com.yowindow.sky, load error: " + error + ", preview", AppProbe.landscape(myApp));
		waitUntil(() -> AppProbe.texts(myApp).equals("Landscape \"Sky\" " + error + " | Retry"));
	}

	@Test
	public void theLandscapesClockOpensTheAlarmsAndItsUrlIsKept() throws Exception {
		waitForScene();
		waitUntil(() -> JsonUtil.getJSONObject(HostModel2.getPrefs(false).getJson(), "urlHistory").has(MEADOW));
		AppProbe.onGl(myApp, () -> {
			myApp.getStage().getLandscape().onHostEvent.dispatch(new LandscapeHostEvent("openAlarmClock"));
			return null;
		});
		Intent alarms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(AlarmListActivity.class.getName(), alarms.getComponent().getClassName());
	}

	@Test
	public void aPlaceChosenInTheSearchBringsItsLandscape() throws Exception {
		waitForScene();
		LocationManager manager = Host.geti().getModel().getLocationManager();
		ServerLocationInfoLoadTask info = new ServerLocationInfoLoadTask(new ServerLocationInfoRequest("2643743"), manager);
		info.start();
		waitUntil(info::isFinished);
		myFragment.getLocationController().selectLocation("2643743", false);
		waitUntil(() -> AppProbe.landscape(myApp).equals("http://landscape.example/l/thames, loaded"));
		assertEquals("London", AppProbe.onGl(myApp, () -> myApp.getLocationHolder().getLocation().getInfo().getName()));
	}

	@Test
	public void thePausedScreenStopsItsStage() throws Exception {
		waitForScene();
		assertTrue(AppProbe.onGl(myApp, () -> myApp.getStage().isPlay()));
		myController.pause();
		waitUntil(() -> !AppProbe.onGl(myApp, () -> myApp.getStage().isPlay()));
		myController.resume();
		waitUntil(() -> AppProbe.onGl(myApp, () -> myApp.getStage().isPlay()));
	}

	@Test
	public void theUiColoursFollowTheWeatherAndTheSun() throws Exception {
		waitForScene();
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
		long start = System.currentTimeMillis();
		// a move within the touch slop is no drag, and the tap after the double tap timeout hides
		// the controls
		touch(MotionEvent.ACTION_DOWN, 100, 300);
		touch(MotionEvent.ACTION_MOVE, 100 + AppUtils.touchSlop - 1, 300);
		touch(MotionEvent.ACTION_UP, 100 + AppUtils.touchSlop - 1, 300);
		assertTrue(gl(() -> myApp.getLocationHolder().getMomentModel().moment.isLive()));
		waitUntil(() -> !gl(() -> myApp.getView().screen.isHudVisible()));

		touch(MotionEvent.ACTION_DOWN, 10, 300);
		for (int i = 1; i <= 4; i++) {
			touch(MotionEvent.ACTION_MOVE, 10 + AppUtils.scrollRange * i / 4, 300);
		}
		long shown = gl(() -> myApp.getLocationHolder().getMomentModel().moment.getGmt().getTime());
		assertEquals(start + 5 * 3600000L, shown, 120000);
		touch(MotionEvent.ACTION_UP, 10 + AppUtils.scrollRange, 300);
		// the fling goes on from the drag's speed
		waitUntil(() -> gl(() -> myApp.getLocationHolder().getMomentModel().moment.getGmt().getTime()) > shown + 60000);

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
		touch2(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 300);
		touch2(MotionEvent.ACTION_MOVE, 250);
		touch2(MotionEvent.ACTION_MOVE, 200);
		waitUntil(() -> gl(() -> myApp.getStage().getLandscape().getScrollX()) < scroll);
		assertTrue(gl(() -> myApp.getLocationHolder().getMomentModel().moment.isLive()));
	}

	private void touch(int action, float x, float y) {
		long time = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
		myApp.getView().glSurface.dispatchTouchEvent(event);
		event.recycle();
		idleFor(20);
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
		long time = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(time, time, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		myApp.getView().glSurface.dispatchTouchEvent(event);
		event.recycle();
		idleFor(20);
	}

	private <T> T gl(Callable<T> job) {
		return AppProbe.onGl(myApp, job);
	}

	private static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * The weather of the scene's moment takes the clouds, the sun the elevation.
	 */
	private void showSky(String clouds, float sunElevation) {
		AppProbe.onGl(myApp, () -> {
			MomentModel model = myApp.getLocationHolder().getMomentModel();
			model.weather.sky.clouds.setValue(clouds);
			model.weather.sky.cloudsNext.setValue(clouds);
			model.astro.debugSunElevation = sunElevation;
			model.astro.invalidate();
			model.requestDelta().weather = true;
			return null;
		});
	}

	private float style(String name) {
		return AppProbe.onGl(myApp, () -> myApp.getView().screen.stage.getRenderer().getAlpha(name));
	}

	/**
	 * Until the location's landscape is shown and the wait screen gone.
	 */
	private void waitForScene() throws Exception {
		waitUntil(() -> AppProbe.landscape(myApp).equals(MEADOW + ", loaded") && AppProbe.waitScreen(myApp).equals("hidden"));
	}

	/**
	 * Runs the main looper on, 50 ms a step, until the condition holds; at most 60 s (a loaded machine is slow).
	 */
	private static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}
}
