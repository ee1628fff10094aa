package de.evbenia.core.notification;

/**
 * An event sent through the {@link Notifier}; subclasses carry the details of what happened.
 * It reaches the listeners registered for its {@link EventType}.
 */
public class Event {

	/** the type that selects the listeners of this event */
	final EventType type;

	protected Event(EventType type) {
		this.type = type;
	}
}
