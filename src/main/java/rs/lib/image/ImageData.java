package rs.lib.image;

import android.graphics.Bitmap;

import java.nio.IntBuffer;

import rs.lib.bitmap.PixelBuffer;
import rs.lib.graphics.PixelSource;

/**
 * The pixels of an image, kept for as long as a texture uses them.
 */
public class ImageData implements PixelSource {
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

	/**
	 * Recycles the bitmap; the image must not be read after this.
	 */
	public void release() {
		myBitmap.recycle();
	}

	/**
	 * The pixels of a buffer made for GL (see TextureUtil.toPixelBuffer), which is disposed: the
	 * image takes them over.
	 */
	public ImageData(PixelBuffer pixels) {
		this(toBitmap(pixels));
	}

	private static Bitmap toBitmap(PixelBuffer pixels) {
		// The data must be an array-backed IntBuffer, or the cast or array() throws.
		int[] abgr = ((IntBuffer) pixels.getData()).array();
		int width = pixels.getWidth();
		int[] argb = new int[abgr.length];
		for (int i = 0; i < abgr.length; i++) {
			int c = abgr[i];
			// ABGR back to ARGB: red and blue swap places.
			argb[i] = (c & 0xff00ff00) | ((c >> 16) & 0xff) | ((c & 0xff) << 16);
		}
		pixels.dispose();
		// Rows are pixel count over width: 12 pixels at width 4 give 3 rows.
		return Bitmap.createBitmap(argb, width, argb.length / width, Bitmap.Config.ARGB_8888);
	}

	@Override
	public int readPixel(int x, int y) {
		return myBitmap.getPixel(x, y);
	}
}
