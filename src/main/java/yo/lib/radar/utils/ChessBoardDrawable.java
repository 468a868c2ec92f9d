/*
 * Draws a checkerboard over the bounds with one paint per shade, so setAlpha and setColorFilter
 * act on both; cells of the last row and column are cut at the bounds.
 */
package yo.lib.radar.utils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Square cells of two translucent greys over the bounds, starting with the light one at the
 * top-left, so that the map shows through a tile that has no picture yet.
 */
public class ChessBoardDrawable extends Drawable {

	private static final int LIGHT_COLOR = 0x66B0B0B0;
	private static final int DARK_COLOR = 0x66707070;

	private final int myCellSize;
	private final Paint myLightPaint = new Paint();
	private final Paint myDarkPaint = new Paint();

	public ChessBoardDrawable(int cellSize) {
		myCellSize = cellSize;
		myLightPaint.setColor(LIGHT_COLOR);
		myDarkPaint.setColor(DARK_COLOR);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		// Cells run from the bounds' top-left, and the first is light since row plus column is 0.
		// With a width of 50 and cells of 20, columns span 0-20, 20-40 and 40-50, the last cut by
		// Math.min.
		for (int top = bounds.top, row = 0; top < bounds.bottom; top += myCellSize, row++) {
			for (int left = bounds.left, column = 0; left < bounds.right; left += myCellSize, column++) {
				canvas.drawRect(left, top, Math.min(left + myCellSize, bounds.right), Math.min(top + myCellSize, bounds.bottom),
						(row + column) % 2 == 0 ? myLightPaint : myDarkPaint);
			}
		}
	}

	@Override
	public void setAlpha(int alpha) {
		// The alpha given scales each colour's own alpha rather than replacing it; for example,
		// 128 takes 0x66, which is 102, to round(102 × 128 / 255) = 51.
		myLightPaint.setAlpha(Math.round(Color.alpha(LIGHT_COLOR) * alpha / 255f));
		myDarkPaint.setAlpha(Math.round(Color.alpha(DARK_COLOR) * alpha / 255f));
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		myLightPaint.setColorFilter(colorFilter);
		myDarkPaint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
