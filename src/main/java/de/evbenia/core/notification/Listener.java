package de.evbenia.core.notification;

/**
 * Handles the notifications of one {@link EventType}. Listeners of a higher priority are called first;
 * the owner allows removing all listeners of one component at once.
 */
public abstract class Listener {

	/** the component that registered this listener */
	final Object owner;

	/** the type this listener is called for */
	final EventType type;

	/** the calling order: higher numbers first */
	final int priority;

	public Listener(Object owner, EventType type, int priority) {
		this.owner = owner;
		this.type = type;
		this.priority = priority;
	}

	/**
	 * Called synchronously for each notification of this listener's type.
	 *
	 * @param n the notification; a listener may change its {@code data} and {@code doit}
	 */
	public abstract void handleEvent(Notifier.Notification n);
}
