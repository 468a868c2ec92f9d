/*
 * Only a constructor, handing its layout manager on to the container.
 */
package rs.lib.ui;

import rs.lib.gui.LayoutContainer;
import rs.lib.ui2.LayoutManager;

/**
 * Another name of LayoutContainer.
 */
public class LayoutBox extends LayoutContainer {
	public LayoutBox(LayoutManager layout) {
		super(layout);
	}
}
