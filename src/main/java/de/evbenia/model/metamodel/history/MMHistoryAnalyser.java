/*
 * Declares an empty class with no fields or methods, holding no behaviour.
 */
package de.evbenia.model.metamodel.history;

public class MMHistoryAnalyser {
	
}
