package rs.lib.bitmap;

import android.graphics.Bitmap;
import android.graphics.Matrix;

public class BitmapUtil {
	/**
	 * The bitmap turned clockwise by degrees. With 0 the same bitmap comes back; otherwise a new
	 * one does and the given one is recycled.
	 */
	public static Bitmap rotate(Bitmap bitmap, int degrees) {
		if (degrees == 0) return bitmap;
		Matrix matrix = new Matrix();
		matrix.setRotate(degrees);
		Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		// createBitmap may return the source itself, and that one must not be recycled.
		if (result != bitmap) {
			bitmap.recycle();
		}
		return result;
	}
}
