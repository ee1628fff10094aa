package de.evbenia.core.accessControl;

/**
 * A history record whose visibility is subject to access control.
 */
public interface IProtectedHistoryDataRecord {
}
