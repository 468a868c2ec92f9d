package rs.lib.gui;

/**
 * Another name of Control.
 */
public class Component extends Control {
}
