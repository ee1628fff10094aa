/*
 * Reads stored elements; readElements throws InconsistentDataStructureException on inconsistent
 * data.
 */
package de.evbenia.model.elements.persistence;

import de.evbenia.persistence.repository.InconsistentDataStructureException;

public interface ITypedElementDataStreamReader {

	public void readElements() throws InconsistentDataStructureException;

}
