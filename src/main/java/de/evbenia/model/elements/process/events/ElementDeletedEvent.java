package de.evbenia.model.elements.process.events;

import de.evbenia.core.notification.Event;
import de.evbenia.core.notification.EventType;
import de.evbenia.model.elements.entities.TypedElement;

/** This event is raised by the {@link ModelKernelManager} when an element is deleted. It is
 * sent after all property values of this element have been reset to <code>null</code> or the
 * empty list. This ensures that all further processing of this event contains an element that 
 * has 'disappeared' from the system and to which therefore no other active element holds references.*/
public class ElementDeletedEvent extends Event{
	
	/** The fixed event type value for this event class. */
	public static final EventType TYPE = new EventType();
	
	/** This element will be deleted from the system. */
	public final TypedElement te;
	
	/** 
	 * @param te	The element to be deleted.
	 */
	public ElementDeletedEvent(TypedElement te) {
		// All instances share the static TYPE, so a listener matches this class by that value, not
		// by the element.
		super(TYPE);
		// The element is kept after its property values were cleared, so handlers must not expect
		// any of them to be set.
		this.te = te;
	}
	


}
