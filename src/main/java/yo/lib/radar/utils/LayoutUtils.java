/*
 * Converts a length in density-independent pixels to device pixels by the context's display
 * metrics, and the int cast drops any fraction.
 */
package yo.lib.radar.utils;

import android.content.Context;
import android.util.TypedValue;

public class LayoutUtils {
	public static int convertDipToPixels(Context context, float dipValue) {
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, context.getResources().getDisplayMetrics());
	}
}
