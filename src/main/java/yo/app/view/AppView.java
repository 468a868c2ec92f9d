package yo.app.view;

import rs.lib.graphics.RootDisplayObject;

import yo.app.view.controls.GuideHost;
import yo.app.view.controls.MainScreen;
import yo.lib.stage.YoStage;

/**
 * What the main screen shows: its GL view and the screen drawn in it, also known as mainScreen,
 * and as ui its scene and top bar, which are there once the view's surface is.
 */
public class AppView {
	public final AppGlSurfaceView glSurface;
	public MainScreen screen;
	public MainScreen mainScreen;
	public Ui ui;

	/**
	 * The main screen's scene (stage) and its top bar.
	 */
	public static class Ui {
		public final YoStage stage;
		private final MainScreen myScreen;

		public Ui(MainScreen screen) {
			myScreen = screen;
			// yoStage is final in MainScreen, so this copy does not go stale.
			stage = screen.yoStage;
		}

		public GuideHost getTopBar() {
			return myScreen.getTopBar();
		}
	}

	public AppView(AppGlSurfaceView glSurface) {
		this.glSurface = glSurface;
	}

	/**
	 * The display root that the GL view draws, also after the screen has left it.
	 */
	public RootDisplayObject getStage() {
		// Read from the GL view, so this is the root last set there.
		return glSurface.getRoot();
	}
}
