package rs.lib.gl;

import android.graphics.Bitmap;

import java.nio.IntBuffer;

import rs.lib.bitmap.PixelBuffer;

public class TextureUtil {
	/**
	 * The bitmap's pixels as an IntBuffer over an int array, each int laid out as the bytes red,
	 * green, blue, alpha in memory (little-endian), as glTexImage2D takes GL_RGBA,
	 * GL_UNSIGNED_BYTE. Alpha is not premultiplied.
	 */
	public static PixelBuffer toPixelBuffer(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		// getPixels gives unpremultiplied ARGB, one row after another.
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < pixels.length; i++) {
			// For example, 0x80112233 becomes 0x80332211.
			int argb = pixels[i];
			// ARGB to ABGR: red and blue swap places.
			pixels[i] = (argb & 0xff00ff00) | ((argb >> 16) & 0xff) | ((argb & 0xff) << 16);
		}
		// wrap shares the array rather than copying it; position starts at 0.
		return new PixelBuffer(IntBuffer.wrap(pixels), width);
	}
}
