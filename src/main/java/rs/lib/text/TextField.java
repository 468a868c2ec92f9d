/*
 * Adds nothing: the constructor hands its style straight to the parent.
 */
package rs.lib.text;

import rs.lib.graphics.TextStyle;

/**
 * Another name of rs.lib.graphics.TextField.
 */
public class TextField extends rs.lib.graphics.TextField {
	public TextField(TextStyle style) {
		super(style);
	}
}
