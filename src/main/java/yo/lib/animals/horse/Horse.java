package yo.lib.animals.horse;

import rs.lib.graphics.DisplayObjectContainer;

/**
 * A horse or a cow of the landscape, animated by tracks of atlas frames named
 * "&lt;track&gt;_&lt;two-digit frame&gt;".
 */
public class Horse extends DisplayObjectContainer {
	/**
	 * A track of the animation: its name and how many frames it has.
	 */
	public static class TrackInfo {
		public final String name;
		public final int nframes;

		public TrackInfo(String name, int nframes) {
			this.name = name;
			this.nframes = nframes;
		}
	}

	public static final TrackInfo[] HORSE_TRACKS_INFO = new TrackInfo[] {
		new TrackInfo("walk", 16),
		new TrackInfo("turn", 8),
		new TrackInfo("stand", 1),
		new TrackInfo("browse", 12),
		new TrackInfo("head", 8),
		new TrackInfo("fly", 12)
	};

	public static final TrackInfo[] COW_TRACKS_INFO = new TrackInfo[] {
		new TrackInfo("walk", 16),
		new TrackInfo("turn", 8),
		new TrackInfo("stand", 1),
		new TrackInfo("browse", 12),
		new TrackInfo("head", 8)
	};
}
