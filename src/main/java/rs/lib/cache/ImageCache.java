package rs.lib.cache;

/**
 * The GL view's frame cache. Whatever moves the scene clears it, so that the next frame is drawn
 * anew.
 */
public class ImageCache {
	private static final ImageCache ourInstance = new ImageCache();

	private final FrameCache myCache = new FrameCache();

	public static ImageCache getInstance() {
		return ourInstance;
	}

	public FrameCache getCache() {
		return myCache;
	}

	/**
	 * The last drawn frame; the stand-in renderer draws none, so there is nothing to drop.
	 */
	public static class FrameCache {
		public void clear() {
		}
	}
}
