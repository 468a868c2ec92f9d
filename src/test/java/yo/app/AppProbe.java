package yo.app;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.DisplayObjectContainer;
import rs.lib.graphics.Point2;
import rs.lib.graphics.Stage;
import rs.lib.graphics.TextField;
import rs.lib.gui.ProgressIndicator;
import rs.lib.task.Task;
import rs.lib.thread.ThreadController2;
import rs.lib.ui2.DisplayUtil;

import yo.app.activity.MainActivity;
import yo.app.activity.MainFragment;
import yo.app.activity.guide.Guide;
import yo.app.activity.guide.GuideManager;
import yo.host.HostBoot;
import yo.lib.effects.eggHunt.EggActor;
import yo.lib.effects.halloween.Ghost;
import yo.lib.effects.halloween.Pumpkin;
import yo.lib.model.location.Location;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeLoadTask;
import yo.lib.town.car.Car;
import yo.lib.town.man.Man;
import yo.lib.town.man.moroz.Moroz;
import yo.lib.town.motorbike.Motorbike;
import yo.lib.ui.TimeLabel;
import yo.lib.ui.screen.wait.WaitScreen;

/**
 * What the main screen shows, read on its GL thread for the start and the tests: the visible
 * texts of the display tree, the landscape and its load, the wait screen.
 */
public class AppProbe {
	public static App app(MainActivity activity) {
		// The fragment must sit at android.R.id.content; otherwise this throws.
		return ((MainFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content)).getAppController();
	}

	/**
	 * Destroys the stopped activity and waits until its GL thread has disposed the scene and
	 * ended: the end of a test empties the loopers' queues, and a scene left on its GL thread runs
	 * on into the next tests, on their Host.
	 */
	public static void destroy(ActivityController<MainActivity> controller) {
		// The thread is read while the activity still leads to its app, so it can be joined after
		// destroy.
		Thread gl = app(controller.get()).glThreadController.getThread();
		controller.destroy();
		awaitEnd(gl);
	}

	public static void awaitEnd(Thread glThread) {
		try {
			// Waits at most 10 s; a thread still alive after that fails the test.
			glThread.join(10000);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		if (glThread.isAlive()) throw new AssertionError("the GL thread did not end");
	}

	/**
	 * Runs the job on the GL thread after what is posted there before it; null before the scene
	 * is made.
	 */
	public static <T> T onGl(App app, Callable<T> job) {
		// The screen is tested on the GL thread itself, so the test cannot race the scene's
		// making.
		return onThread(app.glThreadController, () -> app.getView().screen == null ? null : job.call());
	}

	/**
	 * Runs the job on the thread after what is posted there before it.
	 */
	public static <T> T onThread(ThreadController2 thread, Callable<T> job) {
		// Slot 0 holds the job's value, slot 1 what it threw. countDown before await returns makes
		// both visible to this thread.
		Object[] result = new Object[2];
		CountDownLatch done = new CountDownLatch(1);
		thread.post(() -> {
			try {
				result[0] = job.call();
			} catch (Throwable e) {
				result[1] = e;
			}
			done.countDown();
		});
		try {
			// A thread that never takes the job fails after 10 s rather than hanging the test.
			if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("the GL thread did not run the job");
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		// Anything the job threw surfaces here, wrapped, on the caller's thread.
		if (result[1] != null) throw new AssertionError(result[1]);
		@SuppressWarnings("unchecked")
		T value = (T) result[0];
		return value;
	}

	/**
	 * The texts of the TextFields shown, in the tree's order, joined with " | "; the clock, whose
	 * colon blinks, as one text with its colon.
	 */
	public static String texts(App app) {
		return onGl(app, () -> texts(app.getView().screen));
	}

	/**
	 * On the tree's thread.
	 */
	public static String texts(DisplayObject object) {
		StringBuilder s = new StringBuilder();
		collectTexts(object, s);
		return s.toString();
	}

	private static void collectTexts(DisplayObject object, StringBuilder s) {
		// A hidden or fully transparent object is skipped along with all its children.
		if (!object.isVisible() || object.getAlpha() == 0) return;
		if (object instanceof TimeLabel) {
			StringBuilder clock = new StringBuilder();
			for (DisplayObject child : ((TimeLabel) object).children) {
				// Every child of a TimeLabel is taken to be a TextField; any other child throws.
				String text = ((TextField) child).getText();
				// A hidden ":" still counts, so the clock reads the same in both blink phases.
				// Other hidden or empty parts are dropped, and a part starting with a letter gets
				// a space. E.g. "10", ":", "30", "PM" give "10:30 PM".
				if (text.isEmpty() || !child.isVisible() && !text.equals(":")) continue;
				clock.append(Character.isLetter(text.charAt(0)) ? " " : "").append(text);
			}
			s.append(s.length() == 0 ? "" : " | ").append(clock);
			// The clock's parts are not walked again as plain TextFields.
			return;
		}
		if (object instanceof TextField) {
			String text = ((TextField) object).getText();
			// Newlines become spaces so only " | " separates texts.
			if (!text.isEmpty()) s.append(s.length() == 0 ? "" : " | ").append(text.replace('\n', ' '));
		}
		if (!(object instanceof DisplayObjectContainer)) return;
		for (DisplayObject child : ((DisplayObjectContainer) object).children) {
			collectTexts(child, s);
		}
	}

	/**
	 * The landscape shown and its state, and the one loading, if any.
	 */
	public static String landscape(App app) {
		return onGl(app, () -> landscape(app.getStage(), app.getView().glSurface.renderer));
	}

	/**
	 * On the stage's thread.
	 */
	public static String landscape(YoStage stage, Stage renderer) {
		Landscape landscape = stage.getLandscape();
		StringBuilder s = new StringBuilder();
		if (landscape == null) {
			s.append("none");
		} else {
			s.append(landscape.info == null ? "?" : landscape.info.getId());
			// A stage load error wins over the content task's state; a running content task wins
			// over its old error.
			if (stage.getLandscapeLoadError() != null) s.append(", load error: ").append(stage.getLandscapeLoadError().getMessage());
			else if (landscape.getContentTask().isRunning()) s.append(", content loading");
			else if (landscape.getContentTask().getError() != null) s.append(", content error: ").append(landscape.getContentTask().getError().getMessage());
			else s.append(", loaded");
			if (stage.landscapePreview) s.append(", preview");
		}
		// Only the renderer's last task is checked, so a load queued behind another task is not
		// reported.
		Task task = renderer.getTaskManager().getLastTask();
		if (task instanceof LandscapeLoadTask && !task.isFinished()) s.append("; loading ").append(((LandscapeLoadTask) task).landscapeId);
		return s.toString();
	}

	public static String waitScreen(App app) {
		return onGl(app, () -> {
			WaitScreen screen = find(app.getView().screen, WaitScreen.class);
			if (screen == null || !screen.isVisible()) return "hidden";
			// Only alpha exactly 1 counts as shown; anything less is reported as fading.
			String state = screen.getAlpha() == 1 ? "shown" : String.format("fading, alpha %.1f", screen.getAlpha());
			ProgressIndicator progress = find(screen, ProgressIndicator.class);
			return progress == null || !progress.isVisible() ? state : state + String.format(", progress %.0f%%", progress.getProgress());
		});
	}

	/**
	 * What lives in the landscape shown, as counts of its kinds: people on foot, cars, motorbikes,
	 * ghosts and Death, pumpkins, eggs, Ded Moroz and his gifts, the cat on a sill, and the lit
	 * windows of the houses.
	 */
	public static String life(App app) {
		return onGl(app, () -> {
			Landscape landscape = app.getStage().getLandscape();
			if (landscape == null) return "";
			Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
			// Slot 0 counts lit windows, slot 1 all windows.
			int[] windows = new int[2];
			countLife(landscape, counts, windows);
			StringBuilder s = new StringBuilder();
			for (Map.Entry<String, Integer> entry : counts.entrySet()) {
				s.append(s.length() == 0 ? "" : ", ").append(entry.getKey()).append(' ').append(entry.getValue());
			}
			if (windows[1] != 0) s.append(s.length() == 0 ? "" : ", ").append("windows lit ").append(windows[0]).append(" of ").append(windows[1]);
			return s.toString();
		});
	}

	private static void countLife(DisplayObject object, Map<String, Integer> counts, int[] windows) {
		String kind = null;
		// The first match wins, so Moroz is tested before Man. A Man whose parent is a Motorbike
		// is not counted as people; only the motorbike counts.
		if (object instanceof Moroz) kind = "Ded Moroz";
		else if (object instanceof Man && !(object.parent instanceof Motorbike)) kind = "people";
		else if (object instanceof Motorbike) kind = "motorbikes";
		else if (object instanceof Car) kind = "cars";
		else if (object instanceof Ghost) kind = "death".equals(object.name) ? "Death" : "ghosts";
		else if (object instanceof Pumpkin) kind = "pumpkins";
		else if (object instanceof EggActor && object.isVisible()) kind = "eggs";
		else if (object.name != null && object.name.startsWith("particle-")) kind = "gifts";
		else if ("cat".equals(object.name) && object.parent != null && "sill".equals(object.parent.name)) kind = "cat on a sill";
		// LinkedHashMap keeps kinds in the order first met in the tree.
		if (kind != null) counts.put(kind, counts.containsKey(kind) ? counts.get(kind) + 1 : 1);
		// Names such as "window3" or "shop12". A visible one counts as lit.
		if (object.name != null && object.name.matches("(window|shop)\\d+")) {
			windows[1]++;
			if (object.isVisible()) windows[0]++;
		}
		if (!(object instanceof DisplayObjectContainer)) return;
		for (DisplayObject child : ((DisplayObjectContainer) object).children) {
			countLife(child, counts, windows);
		}
	}

	/**
	 * Moves the main screen's time to the local time "MM-dd HH:mm" of this year, as the time bar
	 * moves it.
	 */
	public static void setLocalTime(App app, String time) {
		onGl(app, () -> {
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			// The text is read with this year prepended, e.g. "03-30 12:00" becomes "2027-03-30
			// 12:00" in 2027.
			c.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(c.get(Calendar.YEAR) + "-" + time));
			float zone = app.getStage().getModel().moment.getTimeZone();
			// The zone is in hours and may be fractional. E.g. 5.5 h subtracts 5.5 × 3 600 000 =
			// 19 800 000 ms.
			app.getTimeController().setTime(c.getTimeInMillis() - (long) (zone * 3600000));
			return null;
		});
	}

	/**
	 * The landscape kept for the location shown, as the landscape organizer's choice is kept.
	 */
	public static void chooseLandscape(App app, String landscapeId) {
		onGl(app, () -> {
			Location location = app.getLocationHolder().getLocation();
			location.getInfo().setLandscapeId(landscapeId);
			location.getInfo().apply();
			location.getManager().invalidate();
			location.getManager().apply();
			return null;
		});
	}

	/**
	 * The guide that runs on the main screen, "none" when none does.
	 */
	public static String guide(MainActivity activity) {
		MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		// Private field read by name; a renamed field makes this throw.
		return guide((GuideManager) ReflectionHelpers.getField(fragment, "myGuideManager"));
	}

	public static String guide(GuideManager manager) {
		Guide guide = manager == null ? null : manager.getCurrentGuide();
		return guide == null ? "none" : guide.getClass().getSimpleName() + (guide.isRunning() ? "" : ", finished");
	}

	/**
	 * A touch on the main screen's GL view; the GL thread takes it, and what it posts back (a
	 * control hit blocks the gesture) is run.
	 */
	public static void touch(App app, int action, float x, float y) {
		long time = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(time, time, action, x, y, 0);
		app.getView().glSurface.dispatchTouchEvent(event);
		event.recycle();
		// An empty job: it returns only after the GL thread has handled the touch. The idle then
		// runs what it posted back to the main looper.
		onGl(app, () -> null);
		HostBoot.idleFor(20);
	}

	public static void tap(App app, float x, float y) {
		touch(app, MotionEvent.ACTION_DOWN, x, y);
		touch(app, MotionEvent.ACTION_UP, x, y);
	}

	/**
	 * A tap in the middle of the control.
	 */
	public static void tap(App app, Callable<DisplayObject> control) {
		Point2 p = onGl(app, () -> {
			DisplayObject o = control.call();
			// The control's middle, taken to screen coordinates on the GL thread where the tree
			// lives.
			return DisplayUtil.localToGlobal(o, new Point2(o.getWidth() / 2, o.getHeight() / 2));
		});
		tap(app, p.x, p.y);
	}

	/**
	 * The texts and buttons of the dialog shown last, "closed" once it is closed.
	 */
	public static String dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog == null) return "none";
		return dialog.isShowing() ? HostBoot.texts(dialog.getWindow().getDecorView()) : "closed";
	}

	public static <T> T find(DisplayObject object, Class<T> type) {
		// Depth-first; the object itself counts, and the first match in tree order is returned.
		if (type.isInstance(object)) return type.cast(object);
		if (!(object instanceof DisplayObjectContainer)) return null;
		for (DisplayObject child : ((DisplayObjectContainer) object).children) {
			T found = find(child, type);
			if (found != null) return found;
		}
		return null;
	}
}
