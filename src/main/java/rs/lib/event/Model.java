package rs.lib.event;

/**
 * Base of the app's models, such as MomentModel; each one sends its own change events.
 */
public class Model {
}
