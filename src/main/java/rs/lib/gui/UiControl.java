package rs.lib.gui;

/**
 * Another name of Control.
 */
public class UiControl extends Control {
}
