package rs.lib.graphics;

import rs.lib.event.EventDispatcher;
import rs.lib.gui.Renderer;
import rs.lib.thread.ThreadController2;
import rs.lib.ui2.BoxManager;

/**
 * The top of a display tree, of the size of its surface. Everything under it runs on its thread;
 * it holds the tree's box manager, its fonts, its style context (the controls' renderer) and its
 * touches and keys.
 */
public class RootDisplayObject extends DisplayObjectContainer {
    /**
     * Each new root replaces this, and nothing clears it.
     */
    private static RootDisplayObject ourInstance;

    /**
     * A colour transform for callers to fill and pass on, on the stage thread.
     */
    public final float[] tempColorTransform = new float[8];
    /**
     * A second scratch colour transform, with the same thread rule.
     */
    public final float[] tempLightColorTransform = new float[8];

    private final ThreadController2 myThreadController;
    private final BoxManager myBoxManager;
    private final FontManager myFontManager = new FontManager();
    private final Renderer myStyleStage = new Renderer();
    private final TouchManager myTouchManager = new TouchManager(this);
    private float myWidth = 0;
    private float myHeight = 0;

    /**
     * Told when the size changes.
     */
    public final EventDispatcher onResize = new EventDispatcher();
    /**
     * Another name of onResize.
     */
    public final EventDispatcher onSizeChange = onResize;
    /**
     * Keys for the focused control, as KeyEvent.
     */
    public final EventDispatcher keySignal = new EventDispatcher();

    /**
     * The root made last.
     */
    public static RootDisplayObject getInstance() {
        return ourInstance;
    }

    public RootDisplayObject(ThreadController2 threadController) {
        myThreadController = threadController;
        // The root runs on the controller's thread, so getThread() matches getThreadController().
        setThread(threadController.getThread());
        // A root is its own stage, and children added under it receive this stage.
        stage = this;
        myBoxManager = new BoxManager(this);
        // Published last, once every field is set.
        ourInstance = this;
    }

    @Override
    public ThreadController2 getThreadController() {
        return myThreadController;
    }

    public BoxManager getBoxManager() {
        return myBoxManager;
    }

    public FontManager getFontManager() {
        return myFontManager;
    }

    /**
     * The style context of the controls on this stage, also known as getUiRenderer() and
     * getUiManager().
     */
    public Renderer getRenderer() {
        return myStyleStage;
    }

    public Renderer getUiRenderer() {
        return myStyleStage;
    }

    public Renderer getUiManager() {
        return myStyleStage;
    }

    public TouchManager getTouchManager() {
        return myTouchManager;
    }

    public void setSize(float width, float height) {
        // A repeated size sends no event. Listeners get null as the payload.
        if (myWidth == width && myHeight == height) return;
        myWidth = width;
        myHeight = height;
        onResize.dispatch(null);
    }

    @Override
    public float getWidth() {
        return myWidth;
    }

    @Override
    public float getHeight() {
        return myHeight;
    }

    public boolean isPortrait() {
        // A square surface counts as landscape.
        return myHeight > myWidth;
    }

    /**
     * Whether this is the app's own screen; every stage here is.
     */
    public boolean isDefault() {
        return true;
    }

    /**
     * The renderer that draws this tree and makes its textures; set by the host that made both.
     */
    public rs.lib.graphics.Stage renderer;

    /**
     * Told of each pixel that a hit test finds under the point: the pixels' source and the pixel
     * in it.
     */
    public static abstract class HitCallback {
        public abstract void process(PixelSource source, int x, int y);
    }

    /**
     * Finds the pixels under the stage point (x, y) in the visible images of dob and its
     * descendants, and hands each to callback; images whose texture has no pixels yet are skipped.
     */
    public void hitTest(DisplayObject dob, float x, float y, HitCallback callback) {
        // The whole tree is brought up to date from this root, whatever dob is.
        updateWorldTransform();
        hitTestImages(dob, x, y, callback);
    }

    private void hitTestImages(DisplayObject dob, float x, float y, HitCallback callback) {
        if (!dob.isVisible()) return;
        // An Image is a container too, but here it is a leaf whose children are not searched.
        if (dob instanceof DisplayObjectContainer && !(dob instanceof Image)) {
            java.util.ArrayList<DisplayObject> list = ((DisplayObjectContainer) dob).children;
            for (int i = 0; i < list.size(); i++) {
                hitTestImages(list.get(i), x, y, callback);
            }
            return;
        }
        // Leaves that are not images yield no pixels.
        if (!(dob instanceof Image)) return;
        Image image = (Image) dob;
        Texture texture = image.getTexture();
        if (texture == null || texture.getBaseTexture().getSource() == null) return;
        float[] w = image.getWorldTransform();
        float det = w[0] * w[4] - w[1] * w[3];
        if (det == 0) return;
        float dx = x - w[2];
        float dy = y - w[5];
        float localX = (w[4] * dx - w[1] * dy) / det;
        float localY = (w[0] * dy - w[3] * dx) / det;
        float width = image.getWidth();
        float height = image.getHeight();
        // The right and bottom edges fall outside.
        if (localX < 0 || localY < 0 || localX >= width || localY >= height) return;
        Rectangle rect = texture.getRect();
        // Local size scales to the texture region. Example: an image 100 wide over a region at x
        // 200, 50 wide, maps local 40 to 200 + 40 * 50 / 100 = 220. The cast truncates.
        int px = (int) (rect.x + localX * rect.width / width);
        int py = (int) (rect.y + localY * rect.height / height);
        callback.process(texture.getBaseTexture().getSource(), px, py);
    }
}
