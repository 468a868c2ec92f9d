package yo.widget.util;

import android.widget.RemoteViews;

/**
 * Colours views of RemoteViews through the view methods a RemoteViews may call.
 */
public class RemoteViewsColorizer {
	/**
	 * RemoteViews calls the named view method only when the views are applied; a method the view
	 * lacks, or RemoteViews does not allow, fails then, not here.
	 */
	public static void setBackgroundColor(RemoteViews views, int viewId, int color) {
		views.setInt(viewId, "setBackgroundColor", color);
	}

	/**
	 * The opacity of an ImageView's image, 0 to 255.
	 */
	public static void setAlpha(RemoteViews views, int viewId, int alpha) {
		views.setInt(viewId, "setAlpha", alpha);
	}

	/**
	 * Tints an ImageView's image with the colour.
	 */
	public static void setColorFilter(RemoteViews views, int viewId, int color) {
		views.setInt(viewId, "setColorFilter", color);
	}
}
