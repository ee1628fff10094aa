package de.evbenia.model.elements.process.events;

import de.evbenia.core.notification.Event;
import de.evbenia.core.notification.EventType;
import de.evbenia.model.metamodel.entities.TypeDefinition;

/** An event class containing a {@link TypeDefinition} whose structure has been changed.  This event
 * will be sent to indicate, that a meta model change has occurred. 
 * (e.g. one of its properties has been altered or a new one has been added/deleted). The contained 
 * type may be <code>null</code>, to indicate that a whole meta model is about to be cleared (e.g.
 * in case of a meta model reload). When receiving this event and a reload of the same meta model
 * occurs, old elements still maintain the unreferenced old meta model structure and must be deleted.
 * Connections between element values and the meta model must be restructured afterwards (because of the 
 * loss of their old structure). This holds in the same way when meta model elements have been deleted due
 * to structural changes.
 * After a type changed event has been received by the {@link ModelKernelManager}, this old structure does not
 * exist any more and thus no handler is informed. Thus, it makes no sense to fire this event right before the
 * meta model structure is modified.*/
public class TypeChangedEvent extends Event{
	
	/** The fixed event type for this event class. */
	public static final EventType TYPE = new EventType();
	
	/** The type that has been changed. */
	public final TypeDefinition td;
	
	/** 
	 * @param td	<code>TypeDefinition</code> that has been changed. It may be <code>null</code>, which indicates
	 * 				a modification for the whole meta model.
	 */
	public TypeChangedEvent(TypeDefinition td) {
		// td may be null to mean the whole meta model, so every handler must test td for null
		// before reading from it.
		super(TYPE);
		// The field is final, so the changed type cannot be swapped while the event passes from
		// handler to handler.
		this.td = td;
	}
	

}
