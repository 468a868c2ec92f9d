/*
 * Box keeps an explicit size and two derived flags, content-visible and content-play, and lays
 * itself out lazily. A box is content-visible when it is visible, has a parent and a stage, and
 * any Box parent is content-visible. Content play also needs the box's own play flag and a
 * content-playing Box parent. Changes to either flag flow down the tree through the validate
 * methods, and stage add, stage remove and setVisible re-derive them. Size changes and becoming
 * content-visible call invalidate, which hands the box to the stage's BoxManager; the manager
 * later calls validate, and doLayout runs only while the box is content-visible.
 */
package rs.lib.ui2;

import rs.lib.Log2;
import rs.lib.event.EventDispatcher;
import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.Container;
import rs.lib.graphics.Rectangle;

public class Box extends Container {

    /**
     * Created on the first getOnAfterLayout call and null until then, so doValidate skips the
     * dispatch.
     */
    private EventDispatcher myOnAfterLayout;
    /**
     * Starts true, so a new box is not laid out until something invalidates it.
     */
    private boolean myIsValid = true;

    /**
     * NaN until the first setSize, meaning no size has been given yet.
     */
    protected float myWidth = Float.NaN;
    protected float myHeight = Float.NaN;
    /**
     * Set on every real size change and cleared after doLayout, so an override of doLayout can
     * tell whether the size changed since the last layout.
     */
    protected boolean myWasResized = false;
    protected boolean myIsPlay = true;
    protected boolean myIsContentVisible = false;
    protected boolean myIsContentPlay = false;
    /**
     * When true, becoming content-visible invalidates the box, so layout skipped while it was
     * hidden is caught up.
     */
    protected boolean myInvalidateOnContentVisible = true;

    public EventDispatcher onResize = new EventDispatcher();

    public void setBounds(float x, float y, float width, float height) {
        // A NaN width or height is rejected before anything is applied, so the position is left
        // unchanged too.
        if (Float.isNaN(width)) {
            Log2.warning("width is NaN " + getClass().getName() + ", skipped");
            return;
        }
        if (Float.isNaN(height)) {
            Log2.warning("height is NaN " + getClass().getName() + ", skipped");
            return;
        }
        // The early return avoids moving the box, firing onResize or invalidating when nothing
        // changed.
        if (getX() == x && getY() == y && myWidth == width && myHeight == height) return;
        setX(x);
        setY(y);
        setSize(width, height);
    }

    public void setBounds2(Rectangle rect) {
        setBounds(rect.x, rect.y, rect.width, rect.height);
    }

    public void setSize(float width, float height) {
        // NaN never equals itself, so the first call after construction always passes this check
        // and takes the size.
        if (myWidth == width && myHeight == height) return;
        if (Log2.debug && height < 0) {
            Log2.error("height is less than zero");
        }
        myWasResized = true;
        myWidth = width;
        myHeight = height;
        // An interactive box gets a hit rectangle at its first resize, and an existing hit
        // rectangle follows every later size.
        if (isInteractive() && myHitRect == null) {
            myHitRect = new Rectangle(0, 0, width, height);
        }
        if (myHitRect != null) {
            myHitRect.width = width;
            myHitRect.height = height;
        }
        // While hidden no layout is scheduled; setContentVisible invalidates the box when it shows
        // again.
        if (myIsContentVisible) {
            invalidate();
        }
        // onResize fires on every real size change, whether or not the box is content-visible.
        onResize.dispatch(null);
    }

    public void setWidth(float value) {
        setSize(value, myHeight);
    }

    public void setHeight(float value) {
        setSize(myWidth, value);
    }

    public float getWidth() {
        return myWidth;
    }

    public float getHeight() {
        return myHeight;
    }

    public void setPlay(boolean value) {
        if (myIsPlay == value) return;
        myIsPlay = value;
        validateContentPlay();
    }

    public boolean isPlay() {
        return myIsPlay;
    }

    protected void validateContentVisible() {
        boolean isContentVisible;
        // Example: a visible box whose Box parent is hidden gets false here even though its own
        // visible flag is true.
        isContentVisible = isVisible() && parent != null && stage != null;
        if (parent instanceof Box) {
            Box parentBox = (Box) parent;
            isContentVisible = isContentVisible && parentBox.isContentVisible();
        }
        // Only a change propagates. Children are re-derived from this box's new state, and play is
        // re-derived last because it reads myIsContentVisible.
        if (myIsContentVisible == isContentVisible) return;
        setContentVisible(isContentVisible);
        validateChildrenContentVisible();
        validateContentPlay();
    }

    protected void setContentVisible(boolean value) {
        if (myIsContentVisible == value) return;

        myIsContentVisible = value;
        doContentVisible(myIsContentVisible);
        if (value && myInvalidateOnContentVisible) {
            invalidate();
        }
    }

    /**
     * Each Box child re-derives its flag from this box and non-Box children are skipped. A
     * disposed Box child ends the loop, so later siblings are not visited.
     */
    private void validateChildrenContentVisible() {
        int n = children.size();
        for (int i = 0; i < n; i++) {
            DisplayObject child = getChildAt(i);
            if (!(child instanceof Box)) {
                continue;
            }
            Box box = (Box) child;
            if (box.myIsDisposed) {
                return;
            }
            box.validateContentVisible();
        }
    }

    public boolean isContentVisible() {
        return myIsContentVisible;
    }

    private void validateContentPlay() {
        // Example: a content-visible box after setPlay(false) gets false here, and every Box
        // descendant then stops playing.
        boolean isContentPlay = myIsContentVisible && myIsPlay;
        if (parent instanceof Box) {
            Box parentBox = (Box)parent;
            isContentPlay = isContentPlay && parentBox.myIsContentPlay;
        }
        if (myIsContentPlay == isContentPlay) return;
        setContentPlay(isContentPlay);
        validateChildrenContentPlay();
    }

    protected void setContentPlay(boolean value) {
        if (myIsContentPlay == value) return;

        myIsContentPlay = value;
        doContentPlay(myIsContentPlay);
    }

    private void validateChildrenContentPlay() {
        int n = children.size();
        for (int i = 0; i < n; i++) {
            DisplayObject child = getChildAt(i);
            if (!(child instanceof Box)) continue;
            Box box = (Box) child;
            if (box.myIsDisposed) return;
            box.validateContentPlay();
        }
    }

    public void setScale(float value) {
        // Only the X scale is compared, and both axes receive the same value.
        if (getScaleX() == value) return;
        setScaleX(value);
        setScaleY(value);
    }

    public float getScale() {
        return getScaleX();
    }

    @Override
    protected void doStageAdded() {
        validateContentVisible();
        validateContentPlay();
    }

    @Override
    protected void doStageRemoved() {
        validateContentVisible();
        validateContentPlay();
    }

    @Override
    public void setVisible(boolean value) {
        super.setVisible(value);
        validateContentVisible();
    }

    /**
     * Without a stage only the flag is cleared. Joining a stage later schedules the box through
     * setContentVisible if myInvalidateOnContentVisible is set.
     */
    public void invalidate() {
        myIsValid = false;
        if (stage == null) return;
        BoxManager manager = stage.getBoxManager();
        manager.scheduleValidation(this);
    }

    void validate() {
        if (stage != null) {
            // A call from a thread other than the box's own is logged but still proceeds.
            if (getThread() != Thread.currentThread()) {
                Log2.error("RsBox.validate() bad thread=" + Thread.currentThread() + ", myThread=" + getThread());
            }
        }
        // The flag is set before doValidate, so an invalidate called during layout marks the box
        // dirty again and reschedules it.
        if (myIsValid || myIsDisposed) return;
        myIsValid = true;
        doValidate();
    }

    protected void doValidate() {
        // Layout of a hidden box is skipped, but the box still counts as valid until the next
        // invalidate.
        if (myIsContentVisible) {
            doLayout();
            myWasResized = false;
            if (myOnAfterLayout != null) {
                myOnAfterLayout.dispatch(null);
            }
        }
    }

    protected void doLayout() {
    }

    protected void doContentVisible(boolean value) {
    }

    protected void doContentPlay(boolean value) {
    }

    /**
     * Public entry for running a pending layout now instead of waiting for the manager.
     */
    public void apply() {
        validate();
    }

    public EventDispatcher getOnAfterLayout() {
        if (myOnAfterLayout == null) {
            myOnAfterLayout = new EventDispatcher();
        }
        return myOnAfterLayout;
    }
}
