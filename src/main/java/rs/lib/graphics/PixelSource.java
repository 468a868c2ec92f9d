package rs.lib.graphics;

/**
 * Pixels that can be read one at a time, such as a texture's image.
 */
public interface PixelSource {
    /**
     * The pixel at (x, y) as ARGB.
     */
    int readPixel(int x, int y);
}
