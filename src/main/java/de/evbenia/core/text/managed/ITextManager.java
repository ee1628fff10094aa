package de.evbenia.core.text.managed;

/**
 * Manages a text that is edited in a text editor.
 */
public interface ITextManager {
}
