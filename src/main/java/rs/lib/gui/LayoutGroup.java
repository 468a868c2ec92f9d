package rs.lib.gui;

import rs.lib.graphics.DisplayObject;
import rs.lib.ui2.LayoutManager;

/**
 * A container whose children are placed by its layout; an axis without an explicit size takes the
 * size of the children's bounds.
 */
public class LayoutGroup extends Container {
	public LayoutManager layout;

	public LayoutGroup(LayoutManager layout) {
		this.layout = layout;
		// The layout is bound to this group at construction, so it must not be null.
		layout.setTarget(this);
	}

	/**
	 * The children that are controls are laid out first, so that the layout places them at their
	 * size.
	 */
	protected void validateChildren() {
		for (int i = 0; i < children.size(); i++) {
			DisplayObject child = children.get(i);
			if (child instanceof Control) ((Control) child).validate();
		}
	}

	@Override
	protected void doLayout() {
		validateChildren();
		layout.apply();
		float width = 0;
		float height = 0;
		for (int i = 0; i < children.size(); i++) {
			DisplayObject child = children.get(i);
			// Hidden children add nothing to the measured size.
			if (!child.isVisible()) continue;
			// Bounds are measured from the origin: a child at x 20 and 100 wide makes the width
			// 120, and negative positions never enlarge it.
			width = Math.max(width, child.getX() + child.getWidth());
			height = Math.max(height, child.getY() + child.getHeight());
		}
		if (!Float.isNaN(explicitWidth)) width = explicitWidth;
		if (!Float.isNaN(explicitHeight)) height = explicitHeight;
		setSizeInternal(width, height, false);
	}
}
