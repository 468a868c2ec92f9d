package rs.lib.graphics;

import java.util.ArrayList;

/**
 * A display object with children, drawn in list order. Children joining a container that is on a
 * stage join that stage, top-down; leaving, they are told while the stage is still set.
 */
public class DisplayObjectContainer extends MotionTarget {
    /**
     * Editing this list directly skips the parent and stage bookkeeping that addChild and
     * removeChild do.
     */
    public final ArrayList<DisplayObject> children = new ArrayList<DisplayObject>();

    public DisplayObject getChildAt(int index) {
        return children.get(index);
    }

    public DisplayObject getChildByName(String name) {
        for (int i = 0; i < children.size(); i++) {
            DisplayObject child = children.get(i);
            // The name must not be null, since equals is called on it.
            if (name.equals(child.name)) return child;
        }
        return null;
    }

    public void addChild(DisplayObject child) {
        addChildAt(child, children.size());
    }

    /**
     * A child that has another parent leaves it first.
     */
    public void addChildAt(DisplayObject child, int index) {
        // Re-adding a child to its own parent removes it first, so index counts in the shortened
        // list.
        if (child.parent != null) child.parent.removeChild(child);
        // An index past the end appends. A negative index throws.
        if (index > children.size()) index = children.size();
        children.add(index, child);
        child.parent = this;
        if (stage != null) addToStage(child, stage);
    }

    public void removeChild(DisplayObject child) {
        // A child that is not in the list leaves everything unchanged.
        if (!children.remove(child)) return;
        child.parent = null;
        if (child.stage != null) removeFromStage(child);
    }

    private static void addToStage(DisplayObject object, RootDisplayObject stage) {
        // The stage is set before doStageAdded, and parents are told before their children.
        object.stage = stage;
        object.doStageAdded();
        if (!(object instanceof DisplayObjectContainer)) return;
        ArrayList<DisplayObject> list = ((DisplayObjectContainer) object).children;
        for (int i = 0; i < list.size(); i++) {
            addToStage(list.get(i), stage);
        }
    }

    private static void removeFromStage(DisplayObject object) {
        // The object is told before its children, and its stage is cleared only after theirs.
        object.doStageRemoved();
        if (object instanceof DisplayObjectContainer) {
            ArrayList<DisplayObject> list = ((DisplayObjectContainer) object).children;
            for (int i = 0; i < list.size(); i++) {
                removeFromStage(list.get(i));
            }
        }
        object.stage = null;
    }

    /**
     * Called before the children are disposed.
     */
    protected void doBeforeChildrenDispose() {
    }

    @Override
    protected void doDispose() {
        doBeforeChildrenDispose();
        // Each child leaves this list as it is disposed, so the walk runs from the end.
        for (int i = children.size() - 1; i >= 0; i--) {
            children.get(i).dispose();
        }
    }

    @Override
    protected void updateWorldTransform() {
        // The parent composes first, so each child uses its parent's current matrix.
        super.updateWorldTransform();
        for (int i = 0; i < children.size(); i++) {
            children.get(i).updateWorldTransform();
        }
    }
}
