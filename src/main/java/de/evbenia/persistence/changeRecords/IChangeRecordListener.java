package de.evbenia.persistence.changeRecords;

/**
 * Is handed each change record that the {@link ChangeRecordPersistor} writes or reads.
 */
public interface IChangeRecordListener {

	void changeRecordAdded(ChangeRecord record);
}
