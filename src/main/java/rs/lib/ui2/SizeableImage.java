/*
 * Base for images that rebuild their children for a given width and height; subclasses override
 * layout, and each setter calls it.
 */
package rs.lib.ui2;

import rs.lib.graphics.DisplayObjectContainer;

public class SizeableImage extends DisplayObjectContainer {

    protected float width;
    protected float height;

    /**
     * Lays out even when the size is unchanged, unlike the single-axis setters.
     */
    public void setSizeAndLayout(float width, float height) {
        this.width = width;
        this.height = height;
        layout();
    }

    /**
     * Must be overridden; calling the base version throws.
     */
    protected void layout() {
        throw new RuntimeException("override SizeableImage.layout() method");
    }

    public void setWidth(float value) {
        if (width == value) return;
        width = value;
        layout();
    }

    public float getWidth() {
        return width;
    }

    public void setHeight(float value) {
        if (height == value) return;
        height = value;
        layout();
    }

    public float getHeight() {
        return height;
    }
}
