package yo.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.host.HostBoot.idleFor;
import static yo.host.HostBoot.waitUntil;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.view.SurfaceHolder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import rs.lib.json.JsonUtil;

import yo.host.Host;
import yo.host.StartedApp;
import yo.host.model.provider.HostModel2;
import yo.host.model.provider.SoundSettings;
import yo.lib.model.location.LocationInfoCollection;
import yo.wallpaper.model.settings.WallpaperSettings;
import yo.wallpaper.view.WidgetsOfferActivity;

/**
 * The live wallpaper, made and driven as the system does it: the home's scene with the
 * widgets offer over it, parallax as the wallpaper settings say, asleep while hidden and its sounds
 * at the sound setting's volume when shown; the offer's tap, close button and fade. The main
 * looper's clock, which the offer's timer follows, moves 50 ms a step while a test waits.
 */
public class WallpaperTest extends StartedApp {
	/**
	 * The end of the offer's texts; promoState is checked with endsWith, so the text before it is
	 * not checked.
	 */
	private static final String OFFER = " widgets - watch the weather forecast with comfort | Tap to continue";

	private WallpaperProbe myWallpaper;

	@Before
	public void setUp() throws Exception {
		myWallpaper = new WallpaperProbe();
		// Every test starts with the landscape loaded and the offer shown.
		waitUntil(() -> myWallpaper.landscape().endsWith(", loaded") && !myWallpaper.promoState().equals("hidden"));
	}

	@After
	public void tearDown() {
		myWallpaper.destroy();
	}

	@Test
	public void theSystemStartsTheWallpaperOnTheHomesLandscapeWithTheWidgetsOffer() {
		assertTrue(Host.geti().isWallpaperActive());
		// The location's own landscape, or the village when it sets none.
		String landscapeId = LocationInfoCollection.geti().get("2640729").getLandscapeId();
		assertEquals((landscapeId == null ? "com.yowindow.village" : landscapeId) + ", loaded", myWallpaper.landscape());
		assertEquals(4, (int) gl(() -> myWallpaper.stage().getStageModel().appRole));
		assertTrue(myWallpaper.promoState().endsWith(OFFER + ", alpha 1.0"));
	}

	@Test
	public void parallaxFollowsTheWallpaperSettings() throws Exception {
		assertTrue(gl(() -> myWallpaper.stage().isParallaxEnabled()));
		// Turns parallax off in the wallpaper prefs; invalidate makes the change reach the stage.
		JsonUtil.putBoolean(JsonUtil.getJSONObject(HostModel2.getPrefs(true).getJson(), "wallpaper", true), "parallax", false);
		HostModel2.geti().invalidate();
		waitUntil(() -> !gl(() -> myWallpaper.stage().isParallaxEnabled()));
	}

	@Test
	public void theSceneAndItsSoundsSleepWhileTheWallpaperIsHiddenAndWakeAtTheSettingsVolume() throws Exception {
		myWallpaper.engine.onVisibilityChanged(false);
		// Hidden, both the stage and its sound stop, as read on the GL thread.
		waitUntil(() -> gl(() -> !myWallpaper.stage().isPlay() && !myWallpaper.engine.getSoundController().isPlay()));
		// Set while hidden, the volume must apply exactly once the wallpaper is shown.
		SoundSettings.setVolume(0.4f);
		myWallpaper.engine.onVisibilityChanged(true);
		waitUntil(() -> gl(() -> myWallpaper.stage().isPlay() && myWallpaper.engine.getSoundController().isPlay()));
		assertEquals(0.4f, gl(() -> myWallpaper.engine.getSoundController().getVolume()), 0);
	}

	@Test
	public void theHomeScreensPagesScrollTheLandscapeAndItsParallax() throws Exception {
		String[] at = new String[3];
		for (int page = 0; page < 3; page++) {
			// An xOffset of 0, 0.5 and 1 with a step of 0.5 covers three home pages, from first to
			// last.
			myWallpaper.engine.onOffsetsChanged(page / 2f, 0, 0.5f, 0, 0, 0);
			at[page] = myWallpaper.scroll();
		}
		// from its start to its end, the land shifting from one side to the other
		assertEquals(3, new HashSet<>(Arrays.asList(at)).size());
		// The first page's land parallax is positive and the last page's negative.
		assertTrue(at[0] + " / " + at[2], at[0].matches("x -?\\d+, land parallax \\d+\\.\\d") && at[2].contains("land parallax -"));
	}

	/**
	 * The launcher gives the page once, before the landscape has loaded; the page stays over the
	 * phone turned and back.
	 */
	@Test
	public void theHomeScreensPageHoldsFromBeforeTheLoadAndOverAResize() throws Exception {
		// A fresh wallpaper, so that the page arrives before the landscape has loaded.
		myWallpaper.destroy();
		myWallpaper = new WallpaperProbe();
		// Sent once before the load, the page must show in the scroll afterwards, and sending it
		// again changes nothing.
		myWallpaper.engine.onOffsetsChanged(0.25f, 0, 0.25f, 0, 0, 0);
		waitUntil(() -> myWallpaper.landscape().endsWith(", loaded"));
		String page = myWallpaper.scroll();
		myWallpaper.engine.onOffsetsChanged(0.25f, 0, 0.25f, 0, 0, 0);
		assertEquals(page, myWallpaper.scroll());

		SurfaceHolder holder = myWallpaper.engine.getSurfaceHolder();
		// Width and height swapped turn the phone; turning back must restore the same scroll.
		myWallpaper.engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, WallpaperProbe.HEIGHT, WallpaperProbe.WIDTH);
		waitUntil(() -> !myWallpaper.scroll().equals(page));
		myWallpaper.engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, WallpaperProbe.WIDTH, WallpaperProbe.HEIGHT);
		waitUntil(() -> myWallpaper.scroll().equals(page));
	}

	/**
	 * A drag over the offer is no tap; a tap opens the widgets screen from the wallpaper, in a new
	 * task, and the offer then has its close button, which hides it.
	 */
	@Test
	public void aTapOnTheOfferOpensTheWidgetsScreenAndTheCloseButtonHidesIt() throws Exception {
		float[] offer = myWallpaper.centre(() -> myWallpaper.panel());
		// A 100 px vertical drag from the panel's centre.
		myWallpaper.touch(offer[0], offer[1], 0, 100);
		// After 500 ms no activity has started and the offer is unchanged.
		idleFor(500);
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertTrue(myWallpaper.promoState().endsWith(OFFER + ", alpha 1.0"));

		myWallpaper.touch(offer[0], offer[1], 0, 0);
		waitUntil(() -> myWallpaper.promoState().endsWith(OFFER + ", alpha 1.0, close button"));
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(WidgetsOfferActivity.class.getName(), opened.getComponent().getClassName());
		// Started from the wallpaper, so it needs a new task; no other flag is set.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, opened.getFlags());

		float[] close = myWallpaper.centre(() -> myWallpaper.closeButton());
		myWallpaper.touch(close[0], close[1], 0, 0);
		waitUntil(() -> myWallpaper.promoState().equals("hidden"));
		// Closing also stores the offer as no longer visible.
		assertFalse(WallpaperSettings.isWidgetsOfferVisible());
	}

	/**
	 * The offer stays a minute, then fades over five minutes and is hidden for good.
	 */
	@Test
	public void theOfferFadesAfterAMinuteOverFiveMinutes() throws Exception {
		// Still opaque at 59 s and at 60 s. 60 s + 150 s is halfway through the 300 s fade (alpha
		// 0.5); 150 s more ends it at 0.
		idleFor(59000);
		assertEquals(1f, gl(() -> myWallpaper.panel().getAlpha()), 0);
		idleFor(1000);
		assertEquals(1f, gl(() -> myWallpaper.panel().getAlpha()), 0);
		idleFor(150000);
		assertEquals(0.5f, gl(() -> myWallpaper.panel().getAlpha()), 0.001f);
		idleFor(150000);
		assertEquals(0f, gl(() -> myWallpaper.panel().getAlpha()), 0);
		waitUntil(() -> myWallpaper.promoState().equals("hidden"));
		assertFalse(WallpaperSettings.isWidgetsOfferVisible());
	}

	private <T> T gl(Callable<T> job) {
		return myWallpaper.onGl(job);
	}

}
