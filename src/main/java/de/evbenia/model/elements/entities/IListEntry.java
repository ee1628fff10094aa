package de.evbenia.model.elements.entities;

/**
 * Elements that can be placed into a list, where entries are attached to each other, 
 * must implement this interface.
 * This provides a getValue()-method for accessing the actual value.
 * 
 */
public interface IListEntry extends IFieldEntry {}
