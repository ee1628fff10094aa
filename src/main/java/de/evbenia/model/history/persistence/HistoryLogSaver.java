/*
 * Saves the data history by serializing a DataHistoryPersistor into three byte arrays and handing
 * them to the RepositoryPersistor. saveData writes modifiers, create/delete records and
 * property-value records in the order HistoryLogLoader reads them back, so setRepositoryPersistor
 * has to be called first. The saver reports itself never dirty and offers no change items or
 * interim files. Only the finalDirty flag, which callers set directly and resetFinalDirty clears,
 * signals pending work.
 */
package de.evbenia.model.history.persistence;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.persistence.changeRecords.ChangeRecord;
import de.evbenia.persistence.changeRecords.IChangeItem;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.persistence.repository.IDataSaver;
import de.evbenia.persistence.repository.IInterimFileContributor;
import de.evbenia.persistence.repository.RepositoryPersistor;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Implementation of {@link IDataSaver}. It saves all data of the
 * {@link DataHistoryPersistor}.
 */
public class HistoryLogSaver implements IDataSaver, IInterimFileContributor {

	private RepositoryPersistor pers;
	private final DataHistoryPersistor dPers;
	/**
	 * Public so other code can flag pending history; this is the only dirty state the saver
	 * reports.
	 */
	public boolean finalDirty;

	public HistoryLogSaver(final DataHistoryPersistor dPers) {
		this.dPers = dPers;
	}

	@Override
	public void setRepositoryPersistor(RepositoryPersistor pers) {
		this.pers = pers;
	}

	@Override
	public II18nMsg getDescription() {
		return null;
	}

	@Override
	public boolean isDirty() {
		// Always false, so the saver adds nothing to ordinary change tracking; only isFinalDirty
		// can report work.
		return false;
	}

	@Override
	public boolean isFinalDirty() {
		return finalDirty;
	}

	@Override
	public void resetFinalDirty() {
		finalDirty = false;
	}

	@Override
	public List<IChangeItem> getChangeItems() {
		return null;
	}

	@Override
	public boolean writeChangeItem(final IChangeItem item, final DataOutputStream out) {
		return false;
	}

	@Override
	public void commitChanges(final ChangeRecord record) {
		// Do nothing.
	}

	@Override
	public void saveData() throws IOException {
		// Each array is handed to pers as soon as it is built. If a later write throws, the arrays
		// already passed stay set.
		byte[] modifiers = dPers.writeModifiers();
		pers.setHistoryModifiers(modifiers);

		byte[] createsDeletes = dPers.writeElementRecords();
		pers.setHistoryCreatesDeletes(createsDeletes);

		byte[] propChanges = dPers.writePropertyValueRecords();
		pers.setHistoryProperties(propChanges);
	}

	@Override
	public double getPriorityLevel() {
		// The same priority as HistoryLogLoader.
		return 10;
	}

	@Override
	public List<Resource> getFilesToCopy() {
		return null;
	}

	@Override
	public List<Resource> getFilesToDelete() {
		return null;
	}
}
