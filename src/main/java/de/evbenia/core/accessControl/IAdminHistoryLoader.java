package de.evbenia.core.accessControl;

/**
 * A loader that reads records of the administrative history.
 */
public interface IAdminHistoryLoader {
}
