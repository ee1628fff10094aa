/*
 * Loads the stored data history into a DataHistoryPersistor once every loader has finished.
 * initializeData registers a listener for IDataLoader.ALL_DATA_LOADED, and dispose removes the
 * listeners for that event again. When the event fires, readDataHistoryFile takes the modifier,
 * create/delete and property-change streams from the RepositoryPersistor in that order, tidies the
 * modifiers and announces HISTORY_LOADED. The change-record hooks of IDataLoader take no part and
 * return null or false.
 */
package de.evbenia.model.history.persistence;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.notification.EventType;
import de.evbenia.core.notification.Listener;
import de.evbenia.core.notification.Notifier;
import de.evbenia.model.I18NKeys;
import de.evbenia.persistence.changeRecords.IChangeItem;
import de.evbenia.persistence.repository.IDataLoader;
import de.evbenia.persistence.repository.RepositoryPersistor;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Implementation of {@link IDataLoader}. It actually loads all data of the
 * {@link DataHistoryPersistor}.
 */
public class HistoryLogLoader implements IDataLoader {

	/**
	 * Fired only after all three reads and the modifier clean-up have finished without an
	 * exception.
	 */
	public static final EventType HISTORY_LOADED = new EventType();

	private final DataHistoryPersistor dPers;
	/**
	 * Set through setRepositoryPersistor. It must be non-null before ALL_DATA_LOADED fires,
	 * because readDataHistoryFile dereferences it.
	 */
	private RepositoryPersistor pers;

	/**
	 * Public constructor for setting the {@link DataHistoryPersistor}.
	 * 
	 * @param dPers
	 *            {@link DataHistoryPersistor}
	 */
	public HistoryLogLoader(final DataHistoryPersistor dPers) {
		this.dPers = dPers;
	}

	@Override
	public void setRepositoryPersistor(RepositoryPersistor pers) {
		this.pers = pers;
	}

	@Override
	public double getPriorityLevel() {
		return 10;
	}

	@Override
	public II18nMsg getLoadDescription() {
		return I18NKeys.histLoadTask;
	}

	@Override
	public II18nMsg getInitDescription() {
		return I18NKeys.histInitTask;
	}

	@Override
	public void dispose() {
		Notifier.removeListener(IDataLoader.ALL_DATA_LOADED);
	}

	/**
	 * Reads the streams in the order HistoryLogSaver.saveData writes them. A FileNotFoundException
	 * ends the load quietly, without HISTORY_LOADED. Any other IOException is logged. In both
	 * cases, data from reads that finished before the failure stays in dPers.
	 */
	public void readDataHistoryFile() {
		try {
			dPers.readModifiers(pers.getHistoryModifiers());
			dPers.readElementRecords(pers.getHistoryCreatesDeletes());
			dPers.readPropertyChanges(pers.getHistoryProperties());
			dPers.cleanUpModifiers();
			Notifier.notify(HISTORY_LOADED);
		} catch (FileNotFoundException e) {
			// Do nothing.
		} catch (IOException e) {
			Logger.logInternalError(this, "Cannot read history file.", e);
		}
	}

	@Override
	public void loadData() {
	}

	@Override
	public void initializeData() {
		// The history read is deferred to this event rather than done in loadData, which does
		// nothing.
		Notifier.addListener(new Listener(this, IDataLoader.ALL_DATA_LOADED,
				6) {
			@Override
			public void handleEvent(Notifier.Notification event) {
				readDataHistoryFile();
			}
		});
	}

	@Override
	public IChangeItem readChangeRecordEntry(final byte type,
			final DataInputStream in) {
		return null;
	}

	@Override
	public boolean applyChangeItem(final IChangeItem item,
			final long lastModified) {
		return false;
	}

	@Override
	public void finalizeChangeRecordReading() {
		// Do nothing.
	}
}
