package de.evbenia.persistence.repository;

import de.evbenia.core.logging.CompositeProblemException;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.notification.EventType;
import de.evbenia.persistence.changeRecords.ApplyChangeRecordException;
import de.evbenia.persistence.changeRecords.IChangeItem;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Loads one kind of data from the {@link RepositoryPersistor} and applies the change records of its kind.
 * Loaders run by ascending priority: all {@link #loadData()}, then all {@link #initializeData()}.
 */
public interface IDataLoader {

	/** Fired once all data is loaded and all change records are applied. */
	EventType ALL_DATA_LOADED = new EventType();

	void setRepositoryPersistor(RepositoryPersistor pers);

	double getPriorityLevel();

	II18nMsg getLoadDescription();

	II18nMsg getInitDescription();

	void dispose();

	void loadData() throws InconsistentDataStructureException;

	void initializeData() throws CompositeProblemException;

	/**
	 * @return the item read from the stream (without its type byte), or null if the type is not this loader's
	 */
	IChangeItem readChangeRecordEntry(byte type, DataInputStream in) throws IOException, ApplyChangeRecordException;

	/**
	 * @return true if this loader applied the item
	 */
	boolean applyChangeItem(IChangeItem item, long lastModified) throws ApplyChangeRecordException;

	void finalizeChangeRecordReading();
}
