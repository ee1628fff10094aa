package de.evbenia.core.actions;

/**
 * Carries out an action.
 */
public interface IActionHandler {

	/**
	 * @return a description of the action for the user
	 */
	String getActionDescription();
}
