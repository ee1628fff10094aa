package de.evbenia.model.elements.process.events;

import de.evbenia.core.notification.Event;
import de.evbenia.core.notification.EventType;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.IListEntry;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.metamodel.entities.PropertyDefinition;

/** An event containing data of a change inside the domain model. It is sent before and after the domain model change has been carried out.
 * When created without a list entry, <code>ref</code> is <code>null</code>. The {@link ModelKernelManager} is responsible for setting the field
 * to a proper {@link ListEntry} when the property is to many, but only if the undelying structure has been modified. 
 * <p>When receiving changes for a to-many property, {@link ModelKernelManager} sends to events, one just before the modification to the whole list
 * is performed and just after. Here, {@link ListEntry} is <code>null</code> and the whole list is affected. Right after the change has been carried out,
 * a second event is sent with <code>ListEntry</code> pointing to the changed list item. */
public class PropertyChangedEvent extends Event{
	
	/** The fixed event type value for this class. */
	public static final EventType TYPE = new EventType(); 
	
	/** The {@link TypedElement} responsible for the property change. */
	public final TypedElement te;
	
	/** The {@link PropertyDefinition} that has been changed. Later can be used to identify what has been changed.*/
	public final PropertyDefinition pd;
	
	/** The value that is to be inserted to the property of <code>te</code>. */
	public final IFieldEntry nnew;
	
	/** The value that was contained in the property of <code>te</code> before this event occurred. */
	public final IFieldEntry orig;
	
	/** The entry inside a ToMany property. If <code>null</code> then the whole relation is affected (otherwise only specific entries.)*/
	public IListEntry ref;
	
	/** Flag indicating, whether the event is fired before or after the event has occurred. */
	public final boolean after;
	
	/** Constructor for {@link PropertyChangedEvent} not containing an {@link ListEntry}. This is used for toOne properties.
	 * @param te		The element responsible for the event.
	 * @param pd		The property of the element, that has been changed.
	 * @param nnew		The new value to be set.
	 * @param orig		The value before the event occurred.
	 * @param after		Flag indicating whether the event is fired before or after the property value has been set.
	 */
	public PropertyChangedEvent(TypedElement te, PropertyDefinition pd, IFieldEntry nnew, IFieldEntry orig, boolean after) {
		// ref is left null here, which marks the whole property as affected. It is the only
		// non-final field, so it can still be set after construction.
		super(TYPE);
		this.te = te;
		this.pd = pd;
		this.nnew = nnew;
		this.orig = orig;
		// The same te, pd, nnew and orig may arrive twice, once with after false and once with
		// true, so a handler that should act only once must test this flag.
		this.after = after;
	}
	
	/** Constructor for {@link PropertyChangedEvent} containing an {@link ListEntry}. This is used for toMany properties.
	 * @param te		The element responsible for the event.
	 * @param pd		The property of the element, that has been changed.
	 * @param nnew		The new value to be set.
	 * @param orig		The value before the event occurred.
	 * @param ref		The {@link ListEntry} where the change will take place.
	 * @param after		Flag indicating whether the event is fired before or after the list element has been created/changed.
	 */
	public PropertyChangedEvent(TypedElement te, PropertyDefinition pd, IFieldEntry nnew, IFieldEntry orig, IListEntry ref, boolean after) {
		super(TYPE);
		this.te = te;
		this.pd = pd;
		this.nnew = nnew;
		this.orig = orig;
		// ref is stored as given; passing null here gives the same meaning as the constructor
		// without ref, namely that the whole list is affected.
		this.ref = ref;
		this.after = after;
	}

}
