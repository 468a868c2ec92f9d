package rs.lib.gui;

import rs.lib.ui2.LayoutManager;

/**
 * A layout group that can keep its size rather than fit its children (auto size, also called fit
 * content, is on at first).
 */
public class LayoutContainer extends LayoutGroup {
	private boolean myIsAutoSize = true;

	public LayoutContainer(LayoutManager layout) {
		super(layout);
	}

	public LayoutManager getLayout() {
		return layout;
	}

	public void setAutoSize(boolean value) {
		myIsAutoSize = value;
		invalidate();
	}

	public void setFitContent(boolean value) {
		setAutoSize(value);
	}

	@Override
	protected void doLayout() {
		if (myIsAutoSize) {
			super.doLayout();
			return;
		}
		layout.apply();
		setSizeInternal(explicitWidth, explicitHeight, false);
	}
}
