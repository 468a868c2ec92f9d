package yo.wallpaper;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.Point2;
import rs.lib.graphics.RootDisplayObject;
import rs.lib.gui.Button2;
import rs.lib.ui.Panel;
import rs.lib.ui2.DisplayUtil;

import yo.app.AppProbe;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.Landscape;
import yo.wallpaper.view.WallpaperView;
import yo.wallpaper.view.WidgetsPromoView;

/**
 * Plays the system around the live wallpaper, for the start and the tests: the service the
 * manifest declares for the wallpaper action, made and bound, and one engine that gets its
 * surface, is shown, hidden and touched; and reads what it shows, on its GL thread.
 */
public class WallpaperProbe {
	/**
	 * A portrait surface. Tests swap the two to turn the phone.
	 */
	public static final int WIDTH = 1080;
	public static final int HEIGHT = 1920;

	public final ServiceInfo info;
	public final ServiceController<? extends WallpaperService> service;
	public final Wallpaper.WallpaperEngine engine;

	@SuppressWarnings("unchecked")
	public WallpaperProbe() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(app.getPackageName());
		// The first service in this package that answers the wallpaper action.
		info = app.getPackageManager().queryIntentServices(intent, PackageManager.GET_META_DATA).get(0).serviceInfo;
		// The manifest must guard the service with BIND_WALLPAPER, so only the system binds it;
		// otherwise the probe fails at once.
		if (!Manifest.permission.BIND_WALLPAPER.equals(info.permission)) throw new AssertionError("the wallpaper service is not for the system only");
		// Built from the class name the manifest gives, so the probe follows the manifest.
		service = Robolectric.buildService((Class<? extends WallpaperService>) Class.forName(info.name), intent).create().bind();
		engine = (Wallpaper.WallpaperEngine) service.get().onCreateEngine();
		SurfaceHolder holder = engine.getSurfaceHolder();
		// Create, surface created, surface sized, then shown: the order in which the engine
		// receives these.
		engine.onCreate(holder);
		engine.onSurfaceCreated(holder);
		engine.onSurfaceChanged(holder, PixelFormat.RGBX_8888, WIDTH, HEIGHT);
		engine.onVisibilityChanged(true);
	}

	/**
	 * The engine goes, then the service, as when the wallpaper is replaced.
	 */
	public void destroy() {
		// Taken before teardown while the view still holds it, so its end can be awaited
		// afterwards.
		Thread gl = engine.getWallpaperView().surfaceView.getThreadController().getThread();
		// Hidden, surface gone and engine destroyed, and only then is the service unbound and
		// destroyed.
		engine.onVisibilityChanged(false);
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		engine.onDestroy();
		service.unbind().destroy();
		AppProbe.awaitEnd(gl);
	}

	/**
	 * Runs the job on the GL thread after what is posted there before it; null before the scene
	 * is made.
	 */
	public <T> T onGl(Callable<T> job) {
		WallpaperView view = engine.getWallpaperView();
		// A job posted before the scene exists returns null instead of running.
		return AppProbe.onThread(view.surfaceView.getThreadController(), () -> view.getSurface() == null ? null : job.call());
	}

	public RootDisplayObject root() {
		return engine.getWallpaperView().getSurface().root;
	}

	/**
	 * On the GL thread.
	 */
	public YoStage stage() {
		return AppProbe.find(root(), YoStage.class);
	}

	public WidgetsPromoView promo() {
		return AppProbe.find(root(), WidgetsPromoView.class);
	}

	/**
	 * The offer's panel, the part that fades.
	 */
	public Panel panel() {
		return AppProbe.find(promo(), Panel.class);
	}

	public Button2 closeButton() {
		for (DisplayObject child : promo().children) {
			if (child instanceof Button2) return (Button2) child;
		}
		return null;
	}

	/**
	 * The landscape shown with its state, and the one loading.
	 */
	public String landscape() {
		// Both a null from onGl and a missing stage read as "none".
		String s = onGl(() -> stage() == null ? null : AppProbe.landscape(stage(), engine.getWallpaperView().getSurface().stage));
		return s == null ? "none" : s;
	}

	/**
	 * The landscape's scroll and its land's parallax shift.
	 */
	public String scroll() {
		return onGl(() -> {
			Landscape landscape = stage() == null ? null : stage().getLandscape();
			// Scroll is rounded to whole units and parallax to one decimal, so the same position
			// always gives the same string.
			return landscape == null ? "none" : String.format("x %.0f, land parallax %.1f", landscape.getScrollX(), landscape.getLandParallaxScroll());
		});
	}

	/**
	 * The offer's texts, how opaque its panel is, and whether it has its close button.
	 */
	public String promoState() {
		String s = onGl(() -> {
			if (promo() == null) return "hidden";
			return AppProbe.texts(promo()) + String.format(", alpha %.1f", panel().getAlpha()) + (closeButton().isVisible() ? ", close button" : "");
		});
		return s == null ? "hidden" : s;
	}

	/**
	 * The middle of the object on the surface.
	 */
	public float[] centre(Callable<DisplayObject> object) {
		return onGl(() -> {
			DisplayObject o = object.call();
			// Converted to surface coordinates, which touch takes.
			Point2 p = DisplayUtil.localToGlobal(o, new Point2(o.getWidth() / 2, o.getHeight() / 2));
			return new float[] {p.x, p.y};
		});
	}

	/**
	 * A finger down at (x, y), moved by (dx, dy) and lifted, as the system hands it to the engine.
	 */
	public void touch(float x, float y, float dx, float dy) {
		// All three events share one down time, with the move at 50 ms and the up at 100 ms. With
		// no shift no move is sent, making a plain tap.
		long down = SystemClock.uptimeMillis();
		engine.onTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		if (dx != 0 || dy != 0) engine.onTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
		engine.onTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}
}
