package rs.lib.bitmap;

import java.nio.Buffer;

/**
 * Pixels ready for a GL texture, one row after another, width pixels to a row.
 */
public class PixelBuffer {
	private Buffer myData;
	/**
	 * Pixels per row; the height follows from the buffer length.
	 */
	private final int myWidth;

	public PixelBuffer(Buffer data, int width) {
		myData = data;
		myWidth = width;
	}

	public Buffer getData() {
		return myData;
	}

	public int getWidth() {
		return myWidth;
	}

	/**
	 * Lets the pixels go; the buffer is unusable afterwards.
	 */
	public void dispose() {
		// getData returns null from now on.
		myData = null;
	}
}
