package de.evbenia.core.undo;

import de.evbenia.core.logging.II18nMsg;

/**
 * One recorded change that can be undone and redone.
 */
public interface IChangeOperation {

	/**
	 * @return the message that describes this change
	 */
	II18nMsg getMsg();

	/**
	 * Reverts this change.
	 */
	void undo();

	/**
	 * Applies this change again after it was undone.
	 */
	void redo();
}
