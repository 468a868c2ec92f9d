package rs.lib.graphics;

/**
 * A display object a control can show as its icon: an Image or a Sprite.
 */
public class Icon extends DisplayObjectContainer {
}
