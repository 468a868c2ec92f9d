package rs.lib.text;

import rs.lib.graphics.TextStyle;

/**
 * Another name of TextStyle, for the style of a Label.
 */
public class LabelStyle extends TextStyle {
}
