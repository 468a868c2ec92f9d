package yo.widget;

import android.appwidget.AppWidgetManager;
import android.os.Bundle;

/**
 * A widget's size in dp as the launcher reports it: the minimum width and height apply in
 * portrait, the maximum ones in landscape.
 */
public class WidgetSize {
	public int minWidth;
	public int minHeight;
	public int maxWidth;
	public int maxHeight;

	/**
	 * Missing options read as 0.
	 */
	public WidgetSize(Bundle appWidgetOptions) {
		this(appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH),
			appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT),
			appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH),
			appWidgetOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT));
	}

	public WidgetSize(int minWidth, int minHeight, int maxWidth, int maxHeight) {
		this.minWidth = minWidth;
		this.minHeight = minHeight;
		this.maxWidth = maxWidth;
		this.maxHeight = maxHeight;
	}

	/**
	 * The copy is a separate object, so later changes to this one do not reach it.
	 */
	public WidgetSize copy() {
		return new WidgetSize(minWidth, minHeight, maxWidth, maxHeight);
	}

	@Override
	public String toString() {
		return "minWidth=" + minWidth + ", minHeight=" + minHeight + ", maxWidth=" + maxWidth + ", maxHeight=" + maxHeight;
	}
}
