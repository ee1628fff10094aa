/*
 * An event holding the changed property definition, created with this class's single shared static
 * TYPE.
 */
package de.evbenia.model.metamodel.process;

import de.evbenia.core.notification.Event;
import de.evbenia.core.notification.EventType;
import de.evbenia.model.metamodel.entities.PropertyDefinition;

public class PropDefChangedEvent extends Event {

	public static final EventType TYPE = new EventType();

	public final PropertyDefinition pd;

	public PropDefChangedEvent(PropertyDefinition pd) {
		super(TYPE);
		this.pd = pd;
	}
}
