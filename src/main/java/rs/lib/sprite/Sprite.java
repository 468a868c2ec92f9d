package rs.lib.sprite;

import rs.lib.graphics.Container;

/**
 * A symbol of a sprite tree as made: a container of the symbol's parts, found by their names.
 */
public class Sprite extends Container {
}
