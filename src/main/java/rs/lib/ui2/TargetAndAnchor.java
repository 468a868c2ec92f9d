/*
 * Pairs a container with an optional anchor child, and adds new display objects either at the
 * anchor's position or at the end.
 */
package rs.lib.ui2;

import rs.lib.Log2;
import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.DisplayObjectContainer;

public class TargetAndAnchor {
    public DisplayObjectContainer target;
    public DisplayObject anchor;

    public TargetAndAnchor() {
        this(null, null);
    }

    public TargetAndAnchor(DisplayObjectContainer target, DisplayObject anchor) {
        this.target = target;
        this.anchor = anchor;
    }

    public void add(DisplayObject displayObject) {
        if (target == null) {
            Log2.warning("TargetAndAnchor.add(), target missing");
            return;
        }
        // The new object is inserted at the anchor's current index; a null anchor, or one not
        // among the target's children, appends it instead.
        int index = anchor != null ? target.children.indexOf(anchor) : -1;
        if (index == -1) target.addChild(displayObject);
        else target.addChildAt(displayObject, index);
    }
}
