package rs.lib.event;

/**
 * An object that sends events of its own.
 */
public class EventSource extends EventTarget {
}
