/*
 * Holds shared tile sizes, memory units and a log tag as static fields, plus a helper that turns
 * density-independent units into device pixels.
 */
package yo.lib.radar.utils;

import android.content.Context;
import android.util.TypedValue;

public class Constants
{
	public static String LOG_TAG = "YoRadar";

	public static int DEFAULT_TILE_SIZE = 256;
	public static int BETTER_TILE_SIZE = 512;

	public static int TILE_DPI = Constants.DEFAULT_TILE_SIZE;
	public static int TILE_SIZE = Constants.DEFAULT_TILE_SIZE;
	/**
	 * Evaluated once at class load from TILE_SIZE, giving 64; later assignments to TILE_SIZE leave
	 * it unchanged.
	 */
	public static int TILE_BUTTON_OFFSET = Constants.TILE_SIZE / 4;

	public static final long MEGABYTE_IN_BYTES = 1024 * 1024;
	public static final int BYTES_PER_PIXEL = 4;

	public static void updateTileSize(Context context)
	{
		convertDipToPixels(context, DEFAULT_TILE_SIZE);
	}

	public static int convertDipToPixels(Context context, int dipValue)
	{
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, context.getResources().getDisplayMetrics());
	}
}
