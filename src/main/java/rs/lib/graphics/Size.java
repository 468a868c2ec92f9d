/*
 * A mutable pair of width and height, both set when it is made.
 */
package rs.lib.graphics;

public class Size {
    public float width;
    public float height;

    public Size(float width, float height) {
        this.width = width;
        this.height = height;
    }
}
