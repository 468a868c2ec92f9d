package start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import yo.host.Host;
import yo.host.HostBoot;
import yo.wallpaper.WallpaperProbe;

/**
 * The live wallpaper's start (README, "The live wallpaper"): Host booted from the manifest, and
 * the wallpaper service that the manifest declares, made as the system makes it, with one engine
 * on a 1080×1920 surface, shown. It prints what the wallpaper shows as it changes: the landscape
 * and its load, the widgets offer with its texts, how opaque it is and its close button. A tap
 * on the offer opens the widgets screen; the wallpaper is hidden and shown again; the home
 * screen's pages scroll it (the landscape's scroll and its land's parallax); the clock then
 * jumps past the offer's minute, and on by a minute at a time while the offer fades, until a tap
 * on its close button. Not one of the tests: surefire excludes Start*; the command names it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Host.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartWallpaper extends StartLog {
	private final HostBoot myBoot = new HostBoot();
	private WallpaperProbe myWallpaper;

	@Test
	public void start() throws Exception {
		myStartTime = System.currentTimeMillis();
		Host host = myBoot.host();
		print("Host", host.isReady() ? "started" : "start failed: " + host.startupError);
		myWallpaper = new WallpaperProbe();
		print("Wallpaper", myWallpaper.info.name + " (" + myWallpaper.info.permission + "), engine on " + WallpaperProbe.WIDTH + "×" + WallpaperProbe.HEIGHT + ", visible; wallpaper active: " + host.isWallpaperActive());
		// Waits up to 20 s for the landscape to finish loading and the offer to appear.
		pumpUntil(() -> myWallpaper.landscape().endsWith("loaded") && !myWallpaper.promoState().equals("hidden"), 20000);

		float[] offer = myWallpaper.centre(() -> myWallpaper.panel());
		// The last two arguments are the move. This is a 300 px drag down; the tap below is the
		// same call with no move.
		myWallpaper.touch(offer[0], offer[1], 0, 300);
		print("Drag", String.format("over the offer from (%.0f, %.0f), 300 px down", offer[0], offer[1]));
		pumpUntil(() -> false, 500);
		myWallpaper.touch(offer[0], offer[1], 0, 0);
		print("Tap", String.format("on the offer at (%.0f, %.0f)", offer[0], offer[1]));
		// The tap's effect is taken as done once the offer shows its close button.
		pumpUntil(() -> myWallpaper.promoState().endsWith("close button"), 5000);
		// Null when the tap started no activity; then no screen is printed.
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		if (opened != null) {
			// Built from the intent's class name, so a non-Activity class throws
			// ClassCastException.
			android.app.Activity activity = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName()).asSubclass(android.app.Activity.class), opened).setup().get();
			boolean newTask = (opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0;
			print("Screen", activity.getClass().getSimpleName() + (newTask ? " (new task)" : "") + ": " + HostBoot.texts(activity.getWindow().getDecorView()));
		}

		myWallpaper.engine.onVisibilityChanged(false);
		print("Wallpaper", "hidden");
		pumpUntil(() -> false, 1000);
		myWallpaper.engine.onVisibilityChanged(true);
		print("Wallpaper", "visible");
		pumpUntil(() -> false, 1000);

		for (float offset : new float[] {0, 0.5f, 1}) {
			// An x step of 0.5 means three home pages, so offsets 0, 0.5 and 1 are the left,
			// middle and right pages.
			myWallpaper.engine.onOffsetsChanged(offset, 0, 0.5f, 0, 0, 0);
			print("Pages", "offset " + offset);
			pumpUntil(() -> false, 300);
		}

		// Three jumps of 60 s move the clock 3 minutes past the offer's minute, one minute at a
		// time.
		for (int minute = 1; minute <= 3; minute++) {
			jumpClock(60);
			pumpUntil(() -> false, 1000);
		}
		float[] close = myWallpaper.centre(() -> myWallpaper.closeButton());
		myWallpaper.touch(close[0], close[1], 0, 0);
		print("Tap", String.format("on the close button at (%.0f, %.0f)", close[0], close[1]));
		pumpUntil(() -> myWallpaper.promoState().equals("hidden"), 5000);
		myWallpaper.destroy();
		myBoot.pumpFor(300);
		print("End", "wallpaper gone; wallpaper active: " + host.isWallpaperActive());
	}

	/**
	 * The main looper's clock, which the wallpaper's timers follow, jumps ahead.
	 */
	private void jumpClock(int seconds) {
		// Advances the main looper's clock and runs the tasks that fall due on the way.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		print("Clock", "+" + seconds + " s");
	}

	private void pumpUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		// do-while: pumps and prints at least once even when the condition already holds.
		do {
			myBoot.pumpFor(100);
			show("Landscape", myWallpaper.landscape());
			// Read on the GL thread, where the stage and sound controller live.
			show("Scene", myWallpaper.onGl(() -> (myWallpaper.stage().isPlay() ? "playing" : "sleeping") + ", sounds " + (myWallpaper.engine.getSoundController().isPlay() ? "on" : "off")));
			show("Offer", myWallpaper.promoState());
			show("Scroll", myWallpaper.scroll());
		} while (!condition.call() && System.currentTimeMillis() < end);
	}
}
