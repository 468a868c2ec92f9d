/*
 * A mutable point of two floats, at (0, 0) when made without arguments.
 */
package rs.lib.graphics;

public class Point2 {
    public float x;
    public float y;

    public Point2() {
    }

    public Point2(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
