package yo.app.view;

import rs.lib.graphics.RootDisplayObject;

import yo.app.view.controls.MainScreen;

/**
 * What the main screen shows: its GL view and the screen drawn in it, also known as mainScreen,
 * which is there once the view's surface is.
 */
public class AppView {
	public final AppGlSurfaceView glSurface;
	public MainScreen screen;
	public MainScreen mainScreen;

	public AppView(AppGlSurfaceView glSurface) {
		this.glSurface = glSurface;
	}

	/**
	 * The display root that the GL view draws, also after the screen has left it.
	 */
	public RootDisplayObject getStage() {
		return glSurface.getRoot();
	}
}
