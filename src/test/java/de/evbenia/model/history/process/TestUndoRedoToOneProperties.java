/*
 * Declares an empty test class with no members in this package.
 */
package de.evbenia.model.history.process;

public class TestUndoRedoToOneProperties {
}
