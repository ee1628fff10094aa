package de.evbenia.core.notification;

/**
 * The kind of an event, used as an identity key: listeners are matched to notifications
 * by the very EventType instance they were registered for.
 */
public class EventType {
}
