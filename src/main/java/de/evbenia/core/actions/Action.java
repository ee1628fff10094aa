package de.evbenia.core.actions;

/**
 * A named action of the application.
 */
public class Action {

	/** the name of the action */
	public final String name;

	public Action(String name) {
		this.name = name;
	}
}
