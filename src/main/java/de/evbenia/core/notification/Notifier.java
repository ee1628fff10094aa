package de.evbenia.core.notification;

import java.util.ArrayList;
import java.util.List;

/**
 * The global, synchronous event dispatcher: {@code notify} calls every listener registered for the
 * event's type, higher priority first, in the caller's thread, before it returns.
 */
public class Notifier {

	/** all registered listeners, ordered by descending priority, then by registration */
	private static final List<Listener> listeners = new ArrayList<>();

	/**
	 * One dispatch of an event, handed to each listener in turn.
	 */
	public static class Notification {

		/** the event that is dispatched */
		public final Event event;

		/** the data passed with the event; listeners may replace it as an answer */
		public Object data;

		/** whether the notified action may go on; starts as {@code true}, listeners may veto */
		public boolean doit = true;

		Notification(Event event, Object data) {
			this.event = event;
			this.data = data;
		}
	}

	/**
	 * Registers a listener behind the listeners of the same or a higher priority.
	 *
	 * @param l the listener
	 */
	public static void addListener(Listener l) {
		int pos = 0;
		while (pos < listeners.size() && listeners.get(pos).priority >= l.priority) {
			pos++;
		}
		listeners.add(pos, l);
	}

	/**
	 * Removes listeners: the given listener itself, all listeners of the given owner,
	 * or all listeners of the given EventType.
	 *
	 * @param x a Listener, an owner or an EventType
	 */
	public static void removeListener(Object x) {
		listeners.removeIf(l -> l == x || l.owner == x || l.type == x);
	}

	/**
	 * Removes every registered listener.
	 */
	public static void removeAllListeners() {
		listeners.clear();
	}

	/**
	 * Dispatches an event to the listeners of its type.
	 *
	 * @param e the event
	 * @return the notification after all listeners have handled it
	 */
	public static Notification notify(Event e) {
		return dispatch(e, null);
	}

	/**
	 * Dispatches an event of the given type without data.
	 *
	 * @param t the event type
	 * @return the notification after all listeners have handled it
	 */
	public static Notification notify(EventType t) {
		return dispatch(new Event(t), null);
	}

	/**
	 * Dispatches an event of the given type with data.
	 *
	 * @param t the event type
	 * @param data the data; listeners may replace it
	 * @return the notification after all listeners have handled it
	 */
	public static Notification notify(EventType t, Object data) {
		return dispatch(new Event(t), data);
	}

	private static Notification dispatch(Event e, Object data) {
		Notification n = new Notification(e, data);
		// a snapshot, since handlers may add or remove listeners and notify again
		for (Listener l : new ArrayList<>(listeners)) {
			if (l.type == e.type) {
				l.handleEvent(n);
			}
		}
		return n;
	}
}
