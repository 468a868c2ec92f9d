package rs.lib.ui.layout;

import rs.lib.gui.layout.LinearLayout;

/**
 * Another name of LinearLayout.
 */
public class StackLayout extends LinearLayout {
}
