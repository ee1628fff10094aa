package de.evbenia.model.elements.process.events;

import de.evbenia.core.notification.Event;
import de.evbenia.core.notification.EventType;
import de.evbenia.model.elements.entities.TypedElement;

/** Contains an element that has been created by the {@link ModelKernelManager}. 
 * This event is send after the element has been fully and successfully created. */
public class ElementCreatedEvent extends Event{
	
	/** The fixed event type value for this event class. */
	public static final EventType TYPE = new EventType(); 
	
	/** The created element. */
	public final TypedElement te;
	
	/** 
	 * @param te	The element just created.
	 */
	public ElementCreatedEvent(TypedElement te) {
		// Every instance carries the shared static TYPE, so listeners recognise this event class
		// by comparing with ElementCreatedEvent.TYPE.
		super(TYPE);
		this.te = te;
	}

}
