package rs.lib.image;

import android.graphics.Bitmap;

/**
 * The pixels of an image, kept for as long as a texture uses them.
 */
public class ImageData {
	private final Bitmap myBitmap;

	public ImageData(Bitmap bitmap) {
		myBitmap = bitmap;
	}

	public int getWidth() {
		return myBitmap.getWidth();
	}

	public int getHeight() {
		return myBitmap.getHeight();
	}

	public void release() {
		myBitmap.recycle();
	}
}
