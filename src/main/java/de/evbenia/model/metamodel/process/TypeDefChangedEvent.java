/*
 * An event holding a changed type definition and, optionally, its previous name. Every instance
 * carries the shared static TYPE.
 */
package de.evbenia.model.metamodel.process;

import de.evbenia.core.notification.Event;
import de.evbenia.core.notification.EventType;
import de.evbenia.model.metamodel.entities.TypeDefinition;

/**
 * Event telling that a type definition has changed.
 *
 */
public class TypeDefChangedEvent extends Event {

	public static final EventType TYPE = new EventType();
	
	public final TypeDefinition td;
	/**
	 * Stays null unless the two-argument constructor is used.
	 */
	public String oldName;
	
	public TypeDefChangedEvent(TypeDefinition td) {
		super(TYPE);
		this.td = td;
	}

	public TypeDefChangedEvent(TypeDefinition td, String oldName) {
		this(td);
		this.oldName = oldName;
	}
}
