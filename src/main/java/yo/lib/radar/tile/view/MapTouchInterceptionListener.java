package yo.lib.radar.tile.view;

import android.view.MotionEvent;

/**
 * Decides which touches on the map a tile takes, and is told of their events.
 */
public interface MapTouchInterceptionListener {

	/**
	 * Whether a tile under the touch takes the gesture that the event starts.
	 */
	boolean hasInterceptingTile(MotionEvent ev);

	boolean onTouch(MotionEvent ev);
}
