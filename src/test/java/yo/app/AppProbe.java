package yo.app;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.DisplayObjectContainer;
import rs.lib.graphics.TextField;
import rs.lib.gui.ProgressIndicator;
import rs.lib.task.Task;

import yo.app.activity.MainActivity;
import yo.app.activity.MainFragment;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeLoadTask;
import yo.lib.ui.screen.wait.WaitScreen;

/**
 * What the main screen shows, read on its GL thread for the start and the tests: the visible
 * texts of the display tree, the landscape and its load, the wait screen.
 */
public class AppProbe {
	public static App app(MainActivity activity) {
		return ((MainFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content)).getAppController();
	}

	/**
	 * Runs the job on the GL thread after what is posted there before it; null before the scene
	 * is made.
	 */
	public static <T> T onGl(App app, Callable<T> job) {
		Object[] result = new Object[2];
		CountDownLatch done = new CountDownLatch(1);
		app.glThreadController.post(() -> {
			try {
				result[0] = app.getView().screen == null ? null : job.call();
			} catch (Throwable e) {
				result[1] = e;
			}
			done.countDown();
		});
		try {
			if (!done.await(10, TimeUnit.SECONDS)) throw new AssertionError("the GL thread did not run the job");
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		if (result[1] != null) throw new AssertionError(result[1]);
		@SuppressWarnings("unchecked")
		T value = (T) result[0];
		return value;
	}

	/**
	 * The texts of the TextFields shown, in the tree's order, joined with " | ".
	 */
	public static String texts(App app) {
		return onGl(app, () -> {
			StringBuilder s = new StringBuilder();
			collectTexts(app.getView().screen, s);
			return s.toString();
		});
	}

	private static void collectTexts(DisplayObject object, StringBuilder s) {
		if (!object.isVisible() || object.getAlpha() == 0) return;
		if (object instanceof TextField) {
			String text = ((TextField) object).getText();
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
		return onGl(app, () -> {
			YoStage stage = app.getStage();
			Landscape landscape = stage.getLandscape();
			StringBuilder s = new StringBuilder();
			if (landscape == null) {
				s.append("none");
			} else {
				s.append(landscape.info == null ? "?" : landscape.info.getId());
				if (stage.getLandscapeLoadError() != null) s.append(", load error: ").append(stage.getLandscapeLoadError().getMessage());
				else if (landscape.getContentTask().isRunning()) s.append(", content loading");
				else if (landscape.getContentTask().getError() != null) s.append(", content error: ").append(landscape.getContentTask().getError().getMessage());
				else s.append(", loaded");
				if (stage.landscapePreview) s.append(", preview");
			}
			Task task = app.getView().glSurface.renderer.getTaskManager().getLastTask();
			if (task instanceof LandscapeLoadTask && !task.isFinished()) s.append("; loading ").append(((LandscapeLoadTask) task).landscapeId);
			return s.toString();
		});
	}

	public static String waitScreen(App app) {
		return onGl(app, () -> {
			WaitScreen screen = find(app.getView().screen, WaitScreen.class);
			if (screen == null || !screen.isVisible()) return "hidden";
			String state = screen.getAlpha() == 1 ? "shown" : String.format("fading, alpha %.1f", screen.getAlpha());
			ProgressIndicator progress = find(screen, ProgressIndicator.class);
			return progress == null || !progress.isVisible() ? state : state + String.format(", progress %.0f%%", progress.getProgress());
		});
	}

	public static <T> T find(DisplayObject object, Class<T> type) {
		if (type.isInstance(object)) return type.cast(object);
		if (!(object instanceof DisplayObjectContainer)) return null;
		for (DisplayObject child : ((DisplayObjectContainer) object).children) {
			T found = find(child, type);
			if (found != null) return found;
		}
		return null;
	}
}
