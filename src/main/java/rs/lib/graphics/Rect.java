/*
 * Adds nothing to Rectangle; the empty constructor leaves position and size at zero.
 */
package rs.lib.graphics;

/**
 * Another name of Rectangle.
 */
public class Rect extends Rectangle {
    public Rect() {
    }

    public Rect(float x, float y, float width, float height) {
        super(x, y, width, height);
    }
}
