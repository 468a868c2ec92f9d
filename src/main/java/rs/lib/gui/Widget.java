package rs.lib.gui;

/**
 * Another name of Control.
 */
public class Widget extends Control {
}
