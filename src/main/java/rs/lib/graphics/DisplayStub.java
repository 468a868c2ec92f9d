package rs.lib.graphics;

/**
 * A rectangle that holds a place in the display tree, shown in its colour until the content it
 * stands for is there.
 */
public class DisplayStub extends DisplayObject {
    /**
     * Zero until set, so an unsized stub covers no area.
     */
    private float myWidth = 0;
    private float myHeight = 0;

    public void setWidth(float value) {
        myWidth = value;
    }

    @Override
    public float getWidth() {
        return myWidth;
    }

    public void setHeight(float value) {
        myHeight = value;
    }

    @Override
    public float getHeight() {
        return myHeight;
    }
}
