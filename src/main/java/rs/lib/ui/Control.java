package rs.lib.ui;

/**
 * Another name of rs.lib.gui.Control.
 */
public class Control extends rs.lib.gui.Control {
}
