package rs.lib.actor;

import rs.lib.event.Event;

/**
 * An event about an actor.
 */
public class ActorEvent extends Event {
	/**
	 * The actor the event is about, as given to the constructor.
	 */
	public Actor actor;

	public ActorEvent(String type, Actor actor) {
		super(type);
		this.actor = actor;
	}
}
