package de.evbenia.core.activities;

/**
 * The context of a user activity, such as the source of a drag and drop.
 */
public class ActivityContext {

	/** the element the activity is about */
	public Object primaryElement;
}
