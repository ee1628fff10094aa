package de.evbenia.model.elements.entities;

/**
 * Elements that can be placed into the element-table of the UI must implement this interface.
 * This provides a getValue()-method for accessing the actual value.
 * 
 */
public interface IFieldEntry extends IValueWrapper {
	
	/**
	 * @return
	 * a checksum of the value(s) that are associated to this entry
	 */
	public int getCheckSum();
	
}
