package rs.lib.graphics;

/**
 * A rectangle: an area of a texture or of the stage, and on the display tree a rectangle of its
 * colour, of its width and height.
 */
public class Rectangle extends DisplayObject {
    public float x;
    public float y;
    public float width;
    public float height;

    public Rectangle() {
    }

    public Rectangle(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * The left and top edges are inside, the right and bottom edges outside.
     */
    public boolean contains(float px, float py) {
        // Example: x 0, width 10 contains 0 and 9.5 but not 10. A zero or negative size contains
        // nothing.
        return px >= x && py >= y && px < x + width && py < y + height;
    }

    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public float getWidth() {
        return width;
    }

    @Override
    public float getHeight() {
        return height;
    }
}
