package de.evbenia.core.logging;

/**
 * A message that may insist on being shown to the user.
 */
public interface IShowAlwaysMessage {

	/**
	 * @return whether this message permanently has to be shown to the user
	 *         no matter what the other settings may say
	 */
	boolean showAlways();
}
