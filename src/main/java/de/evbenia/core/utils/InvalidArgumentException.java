package de.evbenia.core.utils;

import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;

/**
 * A checked exception for an argument that does not fit, e.g. an element of
 * the wrong type.
 */
public class InvalidArgumentException extends Exception {

	/**
	 * @param msg the description of the problem
	 */
	public InvalidArgumentException(II18nMsg msg) {
		super(I18NMessages.getMessage(msg));
	}
}
