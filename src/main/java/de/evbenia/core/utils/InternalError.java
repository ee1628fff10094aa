package de.evbenia.core.utils;

/**
 * An unchecked error that marks a state the program should never reach.
 */
public class InternalError extends RuntimeException {

	/**
	 * @param text the description of the error
	 */
	public InternalError(String text) {
		super(text);
	}
}
