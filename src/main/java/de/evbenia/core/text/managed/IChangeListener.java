package de.evbenia.core.text.managed;

/**
 * Is told when the text of a text manager was edited.
 */
public interface IChangeListener {

	/**
	 * Applies an edit.
	 *
	 * @param oldText the text before the edit
	 * @param newText the text after the edit
	 */
	void applyEdit(String oldText, String newText);
}
