package de.evbenia.core.activities;

/**
 * An object that wraps an element and hands it out.
 *
 * @param <T> the type of the wrapped element
 */
public interface IDataWrapper<T> {

	/**
	 * @return the wrapped element
	 */
	T getElement();
}
