package rs.lib.ui2;

import rs.lib.graphics.DisplayObjectContainer;

/**
 * Places the children of its target.
 */
public abstract class LayoutManager {
    protected DisplayObjectContainer myTarget;

    public void setTarget(DisplayObjectContainer target) {
        // apply acts on this target; until one is set, myTarget is null.
        myTarget = target;
    }

    public abstract void apply();
}
