package de.evbenia.model.elements.process.events;

import de.evbenia.core.notification.Event;
import de.evbenia.core.notification.EventType;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.metamodel.entities.PropertyDefinition;

/** An event to be sent when a <code>ToMany</code> relation is broken by deleting a property list item.
 * It is sent to the {@link ModelKernelManager} to ensure the integration of the unrelation within the
 * current queue of operations. */
public class UnrelateEvent extends Event{
	
	/** The fixed event type value for this event class. */ 
	public static final EventType TYPE = new EventType();
	
	/** Cause of the unrelate instruction. */
	public final TypedElement first;
	
	/** The property that is changed. */
	public final PropertyDefinition pd;
	
	/** The opposite element to be unrelated.*/
	public final IFieldEntry second;
	
	/** The position inside the list. */
	public final int pos;
	

	/** 
	 * @param first		Causing element, whose property will be altered.
	 * @param pd		The property description to be affected.
	 * @param second	The element singleton to be removed from the toMany property list.
	 * @param pos		The position of element <code>first</code> inside <code>second</code>.
	 */
	public UnrelateEvent(TypedElement first, PropertyDefinition pd, IFieldEntry second, int pos) {
		// Only the shared TYPE identifies this class to receivers; the other fields describe the
		// single list entry to drop.
		super(TYPE);
		this.first = first;
		this.pd = pd;
		this.second = second;
		// pos is stored without any range check, so callers must pass an index that is valid for
		// the list when the event is handled.
		this.pos = pos;
	}
	

}
