package de.evbenia.model.elements.entities;

/**
 * Interface for all elements, that may be stored in a list-entry-object reference.
 * These elements provide a direct access to the contained Java value-object, that is
 * used for implementation and that is not included into the typing system of this application.
 * 
 */
public interface IValueWrapper {
	
	/**
	 * Return value-object of elements, that directly access a certain value.
	 * 
	 * @return
	 * Java-value-object double, int, String, boolean, date or an array list of such objects.
	 * 
	 */
	public Object getValue();
	
}
