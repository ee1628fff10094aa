package de.evbenia.core.accessControl;

import de.evbenia.core.notification.EventType;

/**
 * The event types by which access is checked: a listener may veto with {@code doit = false}.
 * The data is a TypeDefinition, a PropertyDefinition or a path with its context.
 */
public interface IAccessControlEvents {

	/** asked before something is shown */
	EventType ABOUT_TO_SHOW_ELEMENT = new EventType();

	/** asked before something is created or written */
	EventType ABOUT_TO_CREATE_ELEMENT = new EventType();

	/** asked before something is deleted */
	EventType ABOUT_TO_DELETE_ELEMENT = new EventType();
}
