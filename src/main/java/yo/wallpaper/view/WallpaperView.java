package yo.wallpaper.view;

import android.content.Context;

import rs.lib.graphics.RootDisplayObject;
import rs.lib.graphics.Stage;
import rs.lib.gui.Renderer;

import yo.app.view.AppGlSurfaceView;

/**
 * What a wallpaper engine draws on: a GL view on the engine's surface, and the display tree that
 * its renderer draws, made on the view's GL thread once the GL surface is.
 */
public class WallpaperView {
	public final AppGlSurfaceView surfaceView;
	private Surface mySurface;

	/**
	 * The renderer (stage) and the display tree it draws, of the surface's size.
	 */
	public static class Surface {
		public final Stage stage;
		public final RootDisplayObject root;

		Surface(Stage stage, RootDisplayObject root) {
			this.stage = stage;
			this.root = root;
		}

		/**
		 * The style context of the controls on the surface.
		 */
		public Renderer getRenderer() {
			return root.getRenderer();
		}
	}

	public WallpaperView(Context context) {
		surfaceView = new AppGlSurfaceView(context);
	}

	/**
	 * On the GL thread.
	 */
	public Surface createSurface() {
		// The root and the renderer are linked both ways before the view gets the root.
		Stage renderer = surfaceView.renderer;
		RootDisplayObject root = new RootDisplayObject(surfaceView.getThreadController());
		root.renderer = renderer;
		renderer.uiStage = root;
		surfaceView.setRoot(root);
		// Each call replaces the surface that getSurface() returns.
		mySurface = new Surface(renderer, root);
		return mySurface;
	}

	/**
	 * This is null until createSurface() has run.
	 */
	public Surface getSurface() {
		return mySurface;
	}

	/**
	 * The engine's surface changed size; the display tree takes it on the GL thread.
	 */
	public void setSize(int width, int height) {
		surfaceView.layout(0, 0, width, height);
	}
}
