package rs.lib.graphics;

/**
 * Another name of Sprite, for a rectangle of its colour.
 */
public class FilledRect extends Sprite {
}
