package de.evbenia.persistence.repository;

import de.evbenia.core.logging.CompositeProblemException;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.environment.Environment;
import de.evbenia.environment.IApplicationComponent;
import de.evbenia.environment.Policy;
import de.evbenia.persistence.changeRecords.ApplyChangeRecordException;
import de.evbenia.persistence.changeRecords.ChangeRecord;
import de.evbenia.persistence.changeRecords.ChangeRecordPersistor;
import de.evbenia.persistence.changeRecords.IChangeItem;
import de.evbenia.persistence.process.zip.ZipPersistor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipInputStream;

/**
 * Keeps the whole repository (metamodel, variables, filters, tables, history) in one zip file
 * and the changes saved since that file was written in change records.
 * Loads and saves the data through the registered loaders and savers.
 */
public class RepositoryPersistor implements IApplicationComponent {

	/** The current repository version. */
	private static final int VERSION = 5302;

	private static final String VERSION_ENTRY = "version";
	private static final String METAMODEL = "metamodel.xml";
	private static final String VARIABLES = "variables.xml";
	private static final String FILTERS = "filters.xml";
	private static final String TABLES = "tables/";
	private static final String MODIFIERS = "modifiers.history";
	private static final String CREATES_DELETES = "createsDeletes.history";
	private static final String PROP_CHANGES = "propChanges.history";

	public Policy policy;

	public ChangeRecordPersistor cPers;

	/** True if the repository is new, i.e. there was no repository file to load. */
	public boolean fresh;

	private boolean loaded;
	/** True if the metamodel was set since the repository file was written; no change record carries it. */
	private boolean metaModelChanged;
	private ZipPersistor zip = new ZipPersistor();
	private final List<IDataLoader> loaders = new ArrayList<>();
	private final List<IDataSaver> savers = new ArrayList<>();
	private final List<IInterimFileContributor> contributors = new ArrayList<>();

	@Override
	public String getId() {
		return "RepositoryPersistor";
	}

	/** Lower than every manager, so that it is initialised before they register with it. */
	@Override
	public double getPriorityLevel() {
		return 1.0;
	}

	@Override
	public void initialize(Environment env) {
		policy = env.policy;
		cPers = new ChangeRecordPersistor(policy.getChangeRecordFile());
	}

	@Override
	public void start() {
	}

	@Override
	public void dispose() {
		for (IDataLoader loader : loaders)
			loader.dispose();
	}

	public void registerDataLoader(IDataLoader loader) {
		loader.setRepositoryPersistor(this);
		loaders.add(loader);
	}

	public void registerDataSaver(IDataSaver saver) {
		saver.setRepositoryPersistor(this);
		savers.add(saver);
	}

	public void registerInterimFileContributor(IInterimFileContributor contributor) {
		contributors.add(contributor);
	}

	/**
	 * Loads the repository: the repository file, then all loaders' data by ascending priority,
	 * then the change records saved since; notifies {@link IDataLoader#ALL_DATA_LOADED} at the end.
	 */
	public void load() throws IOException, InconsistentDataStructureException, CompositeProblemException,
			ApplyChangeRecordException {
		loadZipFile();
		List<IDataLoader> sorted = new ArrayList<>(loaders);
		sorted.sort(Comparator.comparingDouble(IDataLoader::getPriorityLevel));
		for (IDataLoader loader : sorted)
			loader.loadData();
		for (IDataLoader loader : sorted)
			loader.initializeData();
		cPers.applyChangeRecords(sorted);
		for (IDataLoader loader : sorted)
			loader.finalizeChangeRecordReading();
		Notifier.notify(IDataLoader.ALL_DATA_LOADED);
	}

	/**
	 * Saves the repository: collects the savers' changes into one change record and writes it, and lets
	 * the savers commit and put their data here. The repository file is rewritten only when a change record
	 * cannot carry the changes: a new repository, a changed metamodel, or a final-dirty saver.
	 */
	public void save() throws IOException {
		List<IDataSaver> sorted = new ArrayList<>(savers);
		sorted.sort(Comparator.comparingDouble(IDataSaver::getPriorityLevel));
		ChangeRecord record = new ChangeRecord();
		record.userId = System.getProperty("user.name");
		record.date = System.currentTimeMillis();
		for (IDataSaver saver : sorted) {
			List<? extends IChangeItem> items = saver.getChangeItems();
			if (items != null) {
				for (IChangeItem item : items)
					record.add(item);
			}
		}
		// before the commit and the history's saveData, so that the history listener sees the record
		if (!record.isEmpty())
			cPers.writeChangeRecord(record, sorted);
		for (IDataSaver saver : sorted)
			saver.commitChanges(record);
		boolean finalDirty = metaModelChanged || !policy.getRepositoryFile().exists();
		for (IDataSaver saver : sorted)
			finalDirty |= saver.isFinalDirty();
		if (!finalDirty)
			return;
		for (IInterimFileContributor contributor : contributors)
			contributor.saveData();
		writeZipFile();
		for (IDataSaver saver : sorted)
			saver.resetFinalDirty();
	}

	/**
	 * Reads the repository file. If there is none, the repository is new:
	 * {@link #fresh} is set and {@link Environment#NEW_REPOSITORY} is notified.
	 */
	public void loadZipFile() throws IOException {
		File file = policy.getRepositoryFile();
		if (!file.exists()) {
			fresh = true;
			Notifier.notify(Environment.NEW_REPOSITORY);
			return;
		}
		ZipPersistor loadedZip = new ZipPersistor();
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(file))) {
			loadedZip.populate(in);
		}
		zip = loadedZip;
		loaded = true;
	}

	/**
	 * Writes the whole repository with the current version into the repository file
	 * and deletes the change records, which it now contains.
	 */
	public void writeZipFile() throws IOException {
		zip.setEntry(VERSION_ENTRY, StringUtil.toByteArray(Integer.toString(VERSION)));
		Files.write(policy.getRepositoryFile().toPath(), zip.getBytes());
		Files.deleteIfExists(policy.getChangeRecordFile().toPath());
		metaModelChanged = false;
	}

	/**
	 * @return true once a repository file has been loaded
	 */
	public boolean hasRepositoryFile() {
		return loaded;
	}

	/**
	 * @return the version of the loaded repository; the current one if none is stored
	 */
	public int getVersion() throws InconsistentDataStructureException {
		try {
			return Integer.parseInt(getText(VERSION_ENTRY).trim());
		} catch (FileNotFoundException e) {
			return VERSION;
		} catch (NumberFormatException e) {
			throw new InconsistentDataStructureException("Invalid repository version.", e);
		}
	}

	/**
	 * @throws FileNotFoundException if there is no metamodel
	 */
	public String getMetaModel() throws FileNotFoundException {
		return getText(METAMODEL);
	}

	public void setMetaModel(byte[] data) {
		zip.setEntry(METAMODEL, data);
		metaModelChanged = true;
	}

	public String getVariables() throws FileNotFoundException {
		return getText(VARIABLES);
	}

	public void setVariables(byte[] data, long lastModified) {
		zip.setEntry(VARIABLES, data);
	}

	public String getParametricFilters() throws FileNotFoundException {
		return getText(FILTERS);
	}

	public void setParametricFilters(byte[] data, long lastModified) {
		zip.setEntry(FILTERS, data);
	}

	/**
	 * @return a ByteArrayInputStream of exactly the saved bytes
	 * @throws FileNotFoundException if the type has no table
	 */
	public InputStream getTableData(String typeId) throws IOException {
		return zip.getAsInputStream(TABLES + typeId);
	}

	public void setTableData(String typeId, byte[] data) {
		zip.setEntry(TABLES + typeId, data);
	}

	public void deleteTableData(String typeId) {
		zip.setEntry(TABLES + typeId, null);
	}

	public InputStream getHistoryModifiers() throws FileNotFoundException {
		return zip.getAsInputStream(MODIFIERS);
	}

	public void setHistoryModifiers(byte[] data) {
		zip.setEntry(MODIFIERS, data);
	}

	public InputStream getHistoryCreatesDeletes() throws FileNotFoundException {
		return zip.getAsInputStream(CREATES_DELETES);
	}

	public void setHistoryCreatesDeletes(byte[] data) {
		zip.setEntry(CREATES_DELETES, data);
	}

	public InputStream getHistoryProperties() throws FileNotFoundException {
		return zip.getAsInputStream(PROP_CHANGES);
	}

	public void setHistoryProperties(byte[] data) {
		zip.setEntry(PROP_CHANGES, data);
	}

	private String getText(String entry) throws FileNotFoundException {
		return StringUtil.getAsString(zip.getAsInputStream(entry).readAllBytes());
	}
}
