package de.evbenia.model.elements.entities;

/** Interface that serves as a marker for all 'primitive' elements of 
 * this application.
 * A primitive element is any element that is directly linked to a single basic
 * type of this application.
 */
public interface IPrimitiveElement extends IElement, IFieldEntry {}
