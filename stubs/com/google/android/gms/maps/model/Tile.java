// Stand-in for Google Maps (com.google.android.gms.maps.model): one image of a tile overlay.
package com.google.android.gms.maps.model;

/**
 * The image's encoded bytes (PNG or JPEG) and its size in pixels.
 */
public class Tile {
	public final int width;
	public final int height;
	public final byte[] data;

	public Tile(int width, int height, byte[] data) {
		this.width = width;
		this.height = height;
		this.data = data;
	}
}
