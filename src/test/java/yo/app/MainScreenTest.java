package yo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import yo.app.activity.MainActivity;
import yo.app.activity.MainFragment;
import yo.host.Host;
import yo.host.StartedApp;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.moment.MomentModel;

/**
 * The main screen of the started app (job 38): the scene of the location shown, loaded under the
 * wait screen, and what the screens it opens send back. The main looper runs on a clock of the
 * test's own, without the app's jobs.
 */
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
		assertEquals("shown", AppProbe.waitScreen(myApp));
		waitUntil(() -> AppProbe.texts(myApp).matches(" -?\\d+°"));
		assertEquals("shown", AppProbe.waitScreen(myApp));

		waitUntil(() -> AppProbe.waitScreen(myApp).equals("hidden"));
		assertEquals(MEADOW + ", loaded", AppProbe.landscape(myApp));
		assertEquals("", AppProbe.texts(myApp));
	}

	@Test
	public void theLandscapeChosenInTheOrganizerIsShownToTry() throws Exception {
		waitUntil(() -> AppProbe.landscape(myApp).equals(MEADOW + ", loaded"));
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
		waitUntil(() -> AppProbe.landscape(myApp).equals(MEADOW + ", loaded"));
		myFragment.openLandscapeOrganizer(null);
		Intent open = shadowOf(myController.get()).getNextStartedActivity();
		shadowOf(myController.get()).receiveResult(open, Activity.RESULT_OK, new Intent().putExtra("selectedLandscapeId", "com.yowindow.moon"));
		String error = "LandscapeClassLoadTask.doInit(), LandscapeInfo not found, id=com.yowindow.moon";
		waitUntil(() -> AppProbe.landscape(myApp).startsWith("com.yowindow.sky, load error"));
		assertEquals("com.yowindow.sky, load error: " + error + ", preview", AppProbe.landscape(myApp));
		waitUntil(() -> AppProbe.texts(myApp).equals("Landscape \"Sky\" " + error + " | Retry"));
	}

	@Test
	public void aPlaceChosenInTheSearchBringsItsLandscape() throws Exception {
		waitUntil(() -> AppProbe.landscape(myApp).equals(MEADOW + ", loaded"));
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
		waitUntil(() -> AppProbe.landscape(myApp).equals(MEADOW + ", loaded"));
		assertTrue(AppProbe.onGl(myApp, () -> myApp.getStage().isPlay()));
		myController.pause();
		waitUntil(() -> !AppProbe.onGl(myApp, () -> myApp.getStage().isPlay()));
		myController.resume();
		waitUntil(() -> AppProbe.onGl(myApp, () -> myApp.getStage().isPlay()));
	}

	@Test
	public void theUiColoursFollowTheWeatherAndTheSun() throws Exception {
		waitUntil(() -> AppProbe.landscape(myApp).equals(MEADOW + ", loaded"));
		showSky("clear", 40);
		waitUntil(() -> style("backgroundAlpha") == 0.45f && style("alpha") == 1);
		showSky("overcast", 40);
		waitUntil(() -> style("backgroundAlpha") == 0.6f);
		showSky("clear", -30);
		waitUntil(() -> style("alpha") == 0.6f && style("backgroundAlpha") == 0.55f);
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
	 * Runs the main looper on, 50 ms a step, until the condition holds; at most 20 s.
	 */
	private static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}
}
