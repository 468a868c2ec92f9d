package rs.lib.event;

/**
 * An event that carries one object, such as the delta of a change.
 */
public class EventMessage extends Event {
	/**
	 * Whatever the sender passed; the event type decides what it holds.
	 */
	public Object data;

	public EventMessage(String type, Object data) {
		super(type);
		this.data = data;
	}
}
