package de.evbenia.core.accessControl;

/**
 * A record of the administrative history, such as a metamodel change.
 */
public interface IAdminHistoryDataRecord {
}
