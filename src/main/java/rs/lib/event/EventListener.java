/*
 * Receives the events dispatched by each dispatcher it is added to.
 */
package rs.lib.event;

public interface EventListener {
	void onEvent(Event event);
}
