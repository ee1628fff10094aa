/*
 * Declares an empty test class with no test methods or fields.
 */
package de.evbenia.model.history.process;

public class TestUndoRedoToManyProperties {

}
