package rs.lib.gui.layout;

/**
 * Another name of LinearLayout.
 */
public class ColumnLayout extends LinearLayout {
}
