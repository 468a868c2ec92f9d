package rs.lib.graphics;

/**
 * Another name of DisplayObjectContainer; it extends DisplayContainer so that it can go where
 * either name is asked for.
 */
public class Container extends DisplayContainer {
}
