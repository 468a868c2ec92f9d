package rs.lib.graphics;

/**
 * Another name of DisplayObjectContainer, kept for the files that use it.
 */
public class DisplayContainer extends DisplayObjectContainer {
}
