package yo.lib.stage;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.HandlerThread;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import rs.lib.actor.Actor;
import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.DisplayObjectContainer;
import rs.lib.graphics.Point2;
import rs.lib.graphics.Rectangle;
import rs.lib.graphics.RootDisplayObject;
import rs.lib.graphics.Stage;
import rs.lib.sound.SoundController;
import rs.lib.task.Task;
import rs.lib.thread.ThreadController2;
import rs.lib.ui2.DisplayUtil;

import yo.app.AppProbe;
import yo.host.Host;
import yo.host.StartedApp;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.model.Clouds;
import yo.lib.model.weather.model.Precipitation;
import yo.lib.model.weather.model.Weather;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeClassLoadTask;
import yo.lib.stage.model.YoStageModel;

/**
 * The scene on the started app: a YoStage of the home location on a render thread of its own, as
 * the box manager lays out off the main thread, with the stage clock on Robolectric's clock.
 */
@Config(instrumentedPackages = {"rs.lib.time"})
public abstract class StageTest extends StartedApp {
	protected YoStage stage;
	protected MomentModel momentModel;
	private HandlerThread myThread;
	private ThreadController2 myThreadController;

	@Before
	public void makeStage() throws Exception {
		myThread = new HandlerThread("gl");
		myThread.start();
		myThreadController = new ThreadController2(myThread.getLooper());
		onStage(() -> {
			RootDisplayObject root = new RootDisplayObject(new ThreadController2(myThread.getLooper()));
			Location location = new Location(Host.geti().getModel().getLocationManager(), "stage");
			location.setId(Location.ID_HOME);
			momentModel = new MomentModel(location, "stage");
			stage = new YoStage(new YoStageModel(momentModel), new Stage(), new SoundController(RuntimeEnvironment.getApplication(), "sound"));
			stage.init();
			root.addChild(stage);
			stage.setSize(1280, 800);
			return null;
		});
	}

	@After
	public void stopStage() {
		myThread.quitSafely();
	}

	/**
	 * Runs the job on the stage thread after everything posted there before it.
	 */
	protected <T> T onStage(Callable<T> job) throws Exception {
		return AppProbe.onThread(myThreadController, job);
	}

	/**
	 * Lets the clock run on by ms, in frames, the main and stage threads keeping up.
	 */
	protected void play(long ms) throws Exception {
		for (long t = 0; t < ms; t += 40) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
			onStage(() -> null);
		}
	}

	/**
	 * The landscape of the id loaded through LandscapeClassLoadTask, as the host loads it, and
	 * selected on the stage; fails when the task ends in an error.
	 */
	protected Landscape show(String id) throws Exception {
		LandscapeClassLoadTask task = load(id);
		if (task.getError() != null) fail("load error: " + task.getError());
		onStage(() -> {
			stage.selectLandscape(task.landscape, task.getError());
			return null;
		});
		play(40);
		return task.landscape;
	}

	protected LandscapeClassLoadTask load(String id) throws Exception {
		LandscapeClassLoadTask task = onStage(() -> new LandscapeClassLoadTask(stage, id));
		onStage(() -> {
			task.start();
			return null;
		});
		waitFor(task);
		return task;
	}

	/**
	 * The weather on stage from now: wind of speed m/s from direction degrees, and precipitation
	 * (mode as Precipitation names it) from an overcast sky, or a clear sky for null.
	 */
	protected void weather(float windSpeed, float windDirection, String precipitation) throws Exception {
		onStage(() -> {
			Weather w = momentModel.weatherController.getDebugWeather();
			w.wind.speed.setValue(windSpeed);
			w.wind.direction.setValue(windDirection);
			w.sky.precipitation.mode = precipitation == null ? Precipitation.NO : precipitation;
			w.sky.precipitation.intensity = precipitation == null ? null : "regular";
			w.sky.clouds.setValue(precipitation == null ? Clouds.CLEAR : Clouds.OVERCAST);
			w.apply();
			return null;
		});
		play(200);
	}

	/**
	 * The stage's time from now: the hour, 0..24, of the local day.
	 */
	protected void atLocalHour(float hour) throws Exception {
		onStage(() -> {
			long local = momentModel.moment.getLocalTimeMs();
			momentModel.moment.setLocalTimeMs(local - local % 86400000L + (long) (hour * 3600000));
			return null;
		});
		play(200);
	}

	/**
	 * The stage's time from now: the hour, 0..24, of the local day of the month (0..11) this
	 * year.
	 */
	protected void atLocalDate(int month, int day, float hour) throws Exception {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		c.clear();
		c.set(Calendar.getInstance().get(Calendar.YEAR), month, day);
		onStage(() -> {
			momentModel.moment.setLocalTimeMs(c.getTimeInMillis() + (long) (hour * 3600000));
			return null;
		});
		play(200);
	}

	/**
	 * The display objects of the type under dob, dob included.
	 */
	protected static <T> List<T> find(DisplayObject dob, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(dob)) found.add(type.cast(dob));
		if (dob instanceof DisplayObjectContainer) {
			for (DisplayObject child : new ArrayList<DisplayObject>(((DisplayObjectContainer) dob).children)) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}

	/**
	 * A finger put down on the middle of what the target shows (an actor, its picture) and lifted,
	 * as the screen hands a touch to the stage, which finds the object under it.
	 */
	protected void tap(DisplayObject target) throws Exception {
		tap(target, 0.5f);
	}

	/**
	 * A tap at the given part of the picture's width, halfway down it.
	 */
	protected void tap(DisplayObject target, float across) throws Exception {
		onStage(() -> {
			DisplayObject picture = target instanceof Actor ? ((Actor) target).getChildAt(0) : target;
			Rectangle bounds = DisplayUtil.getBounds(picture, new Rectangle());
			Point2 p = DisplayUtil.localToGlobal(picture, new Point2(bounds.x + bounds.width * across, bounds.y + bounds.height / 2));
			for (int action : new int[] {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP}) {
				target.stage.getTouchManager().dispatch(android.view.MotionEvent.obtain(0, 0, action, p.x, p.y, 0), 0);
			}
			return null;
		});
	}

	protected void waitFor(Task task) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!onStage(task::isFinished)) {
			if (System.currentTimeMillis() > end) fail("timed out: " + task);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}
}
