package rs.lib.cache;

import android.opengl.GLSurfaceView;

/**
 * The GL view's frame cache. Whatever moves the scene clears it, so that the next frame is drawn
 * anew; and the GL view shown, which draws that frame on request.
 */
public class ImageCache {
	/**
	 * Created when the class loads, and the only instance.
	 */
	private static final ImageCache ourInstance = new ImageCache();

	private final FrameCache myCache = new FrameCache();
	/**
	 * null until setRenderer is called.
	 */
	private GLSurfaceView myRenderer;

	public static ImageCache getInstance() {
		return ourInstance;
	}

	public FrameCache getCache() {
		return myCache;
	}

	public GLSurfaceView getRenderer() {
		return myRenderer;
	}

	public void setRenderer(GLSurfaceView value) {
		myRenderer = value;
	}

	/**
	 * The last drawn frame; the stand-in renderer draws none, so there is nothing to drop.
	 */
	public static class FrameCache {
		/**
		 * Keeps nothing, so clearing has no effect.
		 */
		public void clear() {
		}
	}
}
