package rs.lib.gui.layout;

import rs.lib.controls.layout.BoxLayout;

/**
 * Another name of BoxLayout.
 */
public class RowLayout extends BoxLayout {
}
