package rs.lib.gui.layout;

import rs.lib.ui2.LayoutManager;

/**
 * Another name of LayoutManager, the base of the controls' layouts.
 */
public abstract class Layout extends LayoutManager {
}
