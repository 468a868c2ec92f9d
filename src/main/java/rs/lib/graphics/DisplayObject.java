package rs.lib.graphics;

import java.util.ArrayList;

import rs.lib.thread.ImageCache;
import rs.lib.thread.ThreadController2;
import rs.lib.ui2.DisplayUtil;

/**
 * A node of the display tree: its place (x, y, scale, rotation about a pivot), colour transform,
 * visibility and the thread it belongs to.
 * <p>
 * The world transform is a 2x3 affine matrix, row by row: {a, b, tx, c, d, ty}; index 5 is the
 * vertical translation. The colour transform holds eight values: red, green, blue and alpha
 * multipliers, then red, green, blue and alpha offsets in 0..1.
 */
public class DisplayObject {
    /**
     * Nothing in the shown code reads or requires this name, except getChildByName, which compares
     * it with equals.
     */
    public String name;
    public DisplayObjectContainer parent;
    public RootDisplayObject stage;
    /**
     * Distance from the viewer in meters and, when set, a pseudo depth in pixels; NaN when unset.
     */
    public float distance = Float.NaN;
    public float pseudoZ = Float.NaN;

    /**
     * Set only after doDispose returns, so doDispose still sees isDisposed() as false.
     */
    protected boolean myIsDisposed = false;
    private boolean myIsDisposing = false;
    /**
     * The area that answers hitTest, in local coordinates; null means the object is never hit.
     */
    protected Rectangle myHitRect;
    protected float[] myWorldTransform = new float[] {1, 0, 0, 0, 1, 0};

    private float myX = 0;
    private float myY = 0;
    private float myScaleX = 1;
    private float myScaleY = 1;
    private float myRotation = 0;
    private float myPivotX = 0;
    private float myPivotY = 0;
    private float[] myColorTransform;
    /**
     * A matrix {a, b, tx, c, d, ty} that places the object in its parent in place of its x, y,
     * scale and rotation; null when those place it.
     */
    private float[] myCustomTransform;
    private boolean myIsVisible = true;
    private boolean myIsInteractive = false;
    /**
     * The thread that constructed the object, until setThread replaces it.
     */
    private Thread myThread = Thread.currentThread();

    /**
     * The object is disposed once doDispose has run; until then isDisposed() is false, and a
     * second call while it runs does nothing.
     */
    public final void dispose() {
        if (myIsDisposed || myIsDisposing) return;
        myIsDisposing = true;
        // The object leaves its parent before doDispose, so doStageRemoved runs first and a
        // disposing container sees each child drop out of its list.
        if (parent != null) parent.removeChild(this);
        doDispose();
        myIsDisposed = true;
    }

    protected void doDispose() {
    }

    public boolean isDisposed() {
        return myIsDisposed;
    }

    /**
     * Called once the object is on a stage; stage is set.
     */
    protected void doStageAdded() {
    }

    /**
     * Called when the object leaves the stage, while stage is still set.
     */
    protected void doStageRemoved() {
    }

    public void setX(float value) {
        myX = value;
    }

    public float getX() {
        return myX;
    }

    public void setY(float value) {
        myY = value;
    }

    public float getY() {
        return myY;
    }

    public void setScaleX(float value) {
        myScaleX = value;
    }

    public float getScaleX() {
        return myScaleX;
    }

    public void setScaleY(float value) {
        myScaleY = value;
    }

    public float getScaleY() {
        return myScaleY;
    }

    /**
     * Rotation about the pivot, in radians.
     */
    public void setRotation(float value) {
        myRotation = value;
    }

    public float getRotation() {
        return myRotation;
    }

    public void setPivotX(float value) {
        myPivotX = value;
    }

    public float getPivotX() {
        return myPivotX;
    }

    public void setPivotY(float value) {
        myPivotY = value;
    }

    public float getPivotY() {
        return myPivotY;
    }

    /**
     * Local size before scaling; an object without content has none.
     */
    public float getWidth() {
        return 0;
    }

    public float getHeight() {
        return 0;
    }

    public void setVisible(boolean value) {
        myIsVisible = value;
    }

    public boolean isVisible() {
        return myIsVisible;
    }

    public void setInteractive(boolean value) {
        myIsInteractive = value;
    }

    public boolean isInteractive() {
        return myIsInteractive;
    }

    public void setAlpha(float value) {
        // Alpha is index 3 of the colour transform, and setting it creates that transform.
        requestColorTransform()[3] = value;
    }

    public float getAlpha() {
        // With no colour transform the object is fully opaque.
        return myColorTransform == null ? 1 : myColorTransform[3];
    }

    /**
     * Tints the object: the colour's red, green and blue become the multipliers.
     */
    public void setColor(int value) {
        float[] ct = requestColorTransform();
        // Example: 0xff8000 gives multipliers 1, about 0.502 and 0.
        ct[0] = ((value >> 16) & 0xff) / 255f;
        ct[1] = ((value >> 8) & 0xff) / 255f;
        ct[2] = (value & 0xff) / 255f;
    }

    public int getColor() {
        // With no colour transform the object is untinted, which reads as white.
        if (myColorTransform == null) return 0xffffff;
        // Rounding returns the colour that was set: 128/255 times 255 rounds back to 128.
        int r = Math.round(myColorTransform[0] * 255);
        int g = Math.round(myColorTransform[1] * 255);
        int b = Math.round(myColorTransform[2] * 255);
        return ((r & 0xff) << 16) | ((g & 0xff) << 8) | (b & 0xff);
    }

    public void setColorLight(int value) {
        setColor(value);
    }

    /**
     * The values are copied, so one array may be set on many objects.
     */
    public void setColorTransform(float[] value) {
        // The value must hold at least eight entries, or arraycopy throws.
        System.arraycopy(value, 0, requestColorTransform(), 0, 8);
    }

    /**
     * The object's own colour transform, made as the identity on first request, to be changed in
     * place.
     */
    public float[] requestColorTransform() {
        if (myColorTransform == null) {
            myColorTransform = new float[] {1, 1, 1, 1, 0, 0, 0, 0};
        }
        return myColorTransform;
    }

    /**
     * Ends a change of the requested colour transform. The array is the object's own and the
     * stand-in renderer keeps no copy of it, so the change already holds.
     */
    public void applyColorTransform() {
    }

    public Thread getThread() {
        return myThread;
    }

    public void setThread(Thread value) {
        myThread = value;
    }

    public ThreadController2 getThreadController() {
        // The lookup uses the object's thread, so the result follows setThread.
        return ImageCache.getThreadController(myThread);
    }

    public float[] getWorldTransform() {
        return myWorldTransform;
    }

    /**
     * Called before the world transform is computed, for objects that lay out lazily.
     */
    protected void doUpdateTransform() {
    }

    /**
     * Computes the world transform from the parent's, which must be up to date.
     */
    protected void updateWorldTransform() {
        doUpdateTransform();
        composeWorldTransform();
    }

    private void composeWorldTransform() {
        // The local matrix is rotation applied after scale. Example: rotation 0, scale 2, pivot
        // (10, 0), x 100 gives tx 80, and 80 + 2 * 10 lands the pivot at 100.
        float cos = (float) Math.cos(myRotation);
        float sin = (float) Math.sin(myRotation);
        float a = cos * myScaleX;
        float b = -sin * myScaleY;
        float c = sin * myScaleX;
        float d = cos * myScaleY;
        // The pivot is the point of the object that lands on (x, y).
        float tx = myX - (a * myPivotX + b * myPivotY);
        float ty = myY - (c * myPivotX + d * myPivotY);
        // A custom transform replaces the whole local matrix. Pivot, scale and rotation computed
        // above are dropped.
        if (myCustomTransform != null) {
            float[] m = myCustomTransform;
            a = m[0];
            b = m[1];
            tx = m[2];
            c = m[3];
            d = m[4];
            ty = m[5];
        }
        float[] w = myWorldTransform;
        // A root's local matrix is its world matrix.
        if (parent == null) {
            w[0] = a;
            w[1] = b;
            w[2] = tx;
            w[3] = c;
            w[4] = d;
            w[5] = ty;
            return;
        }
        // Parent world times local. The parent's matrix must already be current, so updates run
        // from the top down.
        float[] p = parent.myWorldTransform;
        w[0] = p[0] * a + p[1] * c;
        w[1] = p[0] * b + p[1] * d;
        w[2] = p[0] * tx + p[1] * ty + p[2];
        w[3] = p[3] * a + p[4] * c;
        w[4] = p[3] * b + p[4] * d;
        w[5] = p[3] * tx + p[4] * ty + p[5];
    }

    /**
     * Whether the stage point (x, y) falls in the hit rectangle, or without one in the bounds of
     * what the object shows, for an object that is shown together with all its ancestors. The
     * world transforms on the way down from the top are brought up to date first.
     */
    public boolean hitTest(float x, float y) {
        Rectangle area = myHitRect != null ? myHitRect : DisplayUtil.getBounds(this, new Rectangle());
        // The chain runs from this object up to the root. A hidden ancestor fails the test before
        // any matrix is composed.
        ArrayList<DisplayObject> chain = new ArrayList<DisplayObject>();
        for (DisplayObject o = this; o != null; o = o.parent) {
            if (!o.myIsVisible) return false;
            chain.add(o);
        }
        // This composes from the root down, so each parent is current before its child.
        // doUpdateTransform is not called here.
        for (int i = chain.size() - 1; i >= 0; i--) {
            chain.get(i).composeWorldTransform();
        }
        float[] w = myWorldTransform;
        float det = w[0] * w[4] - w[1] * w[3];
        // A zero determinant, such as scale 0, has no inverse, so nothing is hit.
        if (det == 0) return false;
        float dx = x - w[2];
        float dy = y - w[5];
        // The inverse matrix maps the stage point into local space. Example: scale 2 with tx 10
        // maps stage x 30 to local x 10.
        float localX = (w[4] * dx - w[1] * dy) / det;
        float localY = (w[0] * dy - w[3] * dx) / det;
        return area.contains(localX, localY);
    }

    /**
     * The matrix that places the object in its parent, kept by reference: a change made to it
     * shows once customTransformUpdated is called; null gives the place back to x, y, scale and
     * rotation.
     */
    public void setCustomTransform(float[] value) {
        myCustomTransform = value;
    }

    public float[] getCustomTransform() {
        return myCustomTransform;
    }

    /**
     * Ends a change of the custom transform. The world transform is computed from it at each
     * frame, so the change already holds.
     */
    public void customTransformUpdated() {
    }

    /**
     * How the object's pixels mix with those under it: 0 normal, other values as the renderer
     * defines them.
     */
    public int blendMode = 0;
}
