package rs.lib.gui;

import rs.lib.graphics.DisplayObject;
import rs.lib.ui2.LayoutManager;

/**
 * A control whose children are placed by its layout; an axis without an explicit size takes the
 * size of the children's bounds.
 */
public class LayoutGroup extends Component {
	public LayoutManager layout;

	public LayoutGroup(LayoutManager layout) {
		this.layout = layout;
		layout.setTarget(this);
	}

	@Override
	protected void doLayout() {
		layout.apply();
		float width = 0;
		float height = 0;
		for (int i = 0; i < children.size(); i++) {
			DisplayObject child = children.get(i);
			if (!child.isVisible()) continue;
			width = Math.max(width, child.getX() + child.getWidth());
			height = Math.max(height, child.getY() + child.getHeight());
		}
		if (!Float.isNaN(explicitWidth)) width = explicitWidth;
		if (!Float.isNaN(explicitHeight)) height = explicitHeight;
		setSizeInternal(width, height, false);
	}
}
