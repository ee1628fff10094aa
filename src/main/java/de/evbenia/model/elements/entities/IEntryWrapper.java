package de.evbenia.model.elements.entities;

/**
 * 
 * Interface for wrapper-objects that are stored in elements with controlled flags.
 * 
 */
public interface IEntryWrapper extends IListEntry {
	
	/**
	 * @return field-entry that is associated with this wrapper or null for deleted references
	 */
	public IFieldEntry getEntry();

}
