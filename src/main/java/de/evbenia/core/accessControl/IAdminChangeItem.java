package de.evbenia.core.accessControl;

import java.util.List;

/**
 * A change item that carries administrative history records.
 */
public interface IAdminChangeItem {

	/**
	 * @return whether the item carries history records
	 */
	boolean hasHistoryRecords();

	/**
	 * @return the history records of the item
	 */
	List<IAdminHistoryDataRecord> getDataRecords();
}
