package de.evbenia.persistence.repository;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.persistence.changeRecords.ChangeRecord;
import de.evbenia.persistence.changeRecords.IChangeItem;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Saves one kind of data into the {@link RepositoryPersistor} and writes the change items of its kind.
 */
public interface IDataSaver {

	void setRepositoryPersistor(RepositoryPersistor pers);

	double getPriorityLevel();

	II18nMsg getDescription();

	boolean isDirty();

	boolean isFinalDirty();

	void resetFinalDirty();

	/**
	 * @return the changes since the last save; may be null
	 */
	List<? extends IChangeItem> getChangeItems();

	/**
	 * Writes the item's data (without its type byte).
	 * @return true if the item is of this saver's kind
	 */
	boolean writeChangeItem(IChangeItem item, DataOutputStream out) throws IOException;

	void commitChanges(ChangeRecord record);
}
