/*
 * A type fixed at construction, plus a target that stays null until setTarget is called.
 */
package rs.lib.event;

public class Event {
	private String myType;
	private Object myTarget;

	public Event(String type) {
		myType = type;
	}

	public String getType() {
		return myType;
	}

	public void setTarget(Object value) {
		myTarget = value;
	}

	public Object getTarget() {
		return myTarget;
	}
}
