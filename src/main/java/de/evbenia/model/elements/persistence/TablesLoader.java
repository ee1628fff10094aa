/*
 * Loads persisted element tables and replays model change records. setRepositoryPersistor must run
 * first, because it creates the ReaderFactory. loadData reads every user type whose TypeManager is
 * not dirty. initializeData then turns the collected foreign keys into property values and
 * initializes controlled paths, gathering problems into one CompositeProblemException.
 * readChangeRecordEntry decodes type-1 records into ModelChangeItems, which applyChangeItem passes
 * to a ChangeRecordUpdater. dispose sets a flag that stops loading and relation resolution early.
 */
package de.evbenia.model.elements.persistence;

import de.evbenia.core.logging.CompositeProblemException;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NWrapper;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.logging.Message;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.elements.entities.BooleanElement;
import de.evbenia.model.elements.entities.ControlledPath;
import de.evbenia.model.elements.entities.DateElement;
import de.evbenia.model.elements.entities.DecimalElement;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.IListEntry;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.elements.entities.PropertyList;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ControlledPathManager;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.TypeManager;
import de.evbenia.model.history.process.ChangeRecordUpdater;
import de.evbenia.model.metamodel.entities.ControlledPathTypeDefinition;
import de.evbenia.model.metamodel.entities.MetaModel;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.BooleanTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.DateTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.DecimalTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.IntegerTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.StringTypeDefinition;
import de.evbenia.persistence.changeRecords.ApplyChangeRecordException;
import de.evbenia.persistence.changeRecords.IChangeItem;
import de.evbenia.persistence.repository.IDataLoader;
import de.evbenia.persistence.repository.InconsistentDataStructureException;
import de.evbenia.persistence.repository.RepositoryPersistor;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * Loads the element data and applies model change records.
 */
public class TablesLoader implements IDataLoader {
	private ReaderFactory factory;
	private final MetaModel mm;
	private final ModelKernelManager mgr;
	private RepositoryPersistor pers;
	private final ChangeRecordUpdater updater;
	/**
	 * Set by dispose. It is checked after each type in loadData and before each foreign key in
	 * initializeRelations.
	 */
	private boolean disposed;

	public TablesLoader(MetaModel mm, ModelKernelManager mgr) {
		this.mm = mm;
		this.mgr = mgr;
		this.updater = new ChangeRecordUpdater(mgr);
	}

	public void setRepositoryPersistor(RepositoryPersistor pers) {
		this.pers = pers;
		this.factory = new ReaderFactory(pers);
	}

	public double getPriorityLevel() {
		return 6.0;
	}

	public II18nMsg getLoadDescription() {
		return I18NKeys.tablesLoadTask;
	}

	public II18nMsg getInitDescription() {
		return I18NKeys.tablesInitTask;
	}

	public void dispose() {
		disposed = true;
	}

	public void loadData() throws InconsistentDataStructureException {
		for (TypeDefinition td : mm.getUserTypes()) {
			TypeManager tm = mgr.getTypeManager(td);
			// A dirty TypeManager is not read from its table.
			if (!tm.isDirty()) {
				readElements(tm);
			}
			if (disposed)
				return;
		}
	}

	/**
	 * Resolves the loaded relations and controlled paths; collects all
	 * problems into one exception.
	 */
	public void initializeData() throws CompositeProblemException {
		// Problems from both steps are collected first. A non-empty message is raised with
		// severity 5 only after both steps have run, so relation problems do not stop controlled
		// path initialization.
		Message problems = Message.createCoverMessage(this, new I18NWrapper(
				"Some Relations could not be initialised."));
		initializeRelations(problems);
		try {
			ControlledPathManager.getDefault()
					.intializeAllControlledPathsAfterLoading(mgr);
		} catch (CompositeProblemException e) {
			problems.add(e.getProblems());
		}
		if (!problems.isEmpty()) {
			problems.severity = 5;
			throw new CompositeProblemException(problems);
		}
	}

	public void initializeRelations(Message problems) {
		for (TypeDefinition td : mm.getUserTypes()) {
			TypeManager tm = mgr.getTypeManager(td);
			for (TypedElement te : tm.getElements()) {
				for (PropertyDefinition pd : td.getPropDefs()) {
					if (pd.getType().isBaseType())
						continue;
					// Base-type properties were skipped above. Other properties take their keys
					// from the foreign keys collected while reading.
					List<Integer> fks = te.foreignKeys.getElements(pd);
					if (fks != null) {
						TypeManager rtm = mgr.getTypeManager(pd.getType());
						for (Integer fk : fks) {
							if (disposed)
								return;
							TypedElement rte = rtm.getElement(fk);
							// A missing target records an error, marks the source TypeManager
							// dirty, and skips only that key, so the remaining keys still resolve.
							if (rte == null) {
								problems.addError(new I18NMessage(
										new I18NWrapper("Problem in " + te + "."
												+ pd.getName()
												+ ": Didn''t find "
												+ rtm.getType().getName() + "("
												+ fk + ")"), new Object[0]),
										null);
								tm.markDirty();
								continue;
							}
							if (pd.isToMany()) {
								List<IListEntry> list = ((PropertyList) te
										.getProperty(pd)).list;
								list.add(rte);
							} else {
								// setProperty applies adaptation and change checks. If a to-one
								// property has several keys, each later key overwrites the earlier
								// one.
								te.setProperty(pd, rte);
							}
							// set reverse relation
							if (pd.reverse != null && !pd.reverse.isToMany())
								rte.setProperty(pd.reverse, te);
						}
					}
				}
				// Dropped once resolved. An element that was passed before dispose stopped the
				// loop keeps its keys.
				te.foreignKeys = null;
			}
		}
	}

	public IChangeItem readChangeRecordEntry(byte type, DataInputStream in)
			throws IOException, ApplyChangeRecordException {
		// Only type-1 records are decoded here; any other type returns null without reading.
		if (type != 1)
			return null;

		// Record layout: change type, type index and element pk, after which create (11) and
		// delete (12) end. Other changes read a property index, then a flag whose false value is
		// followed by a reference pk, then the after flag, then a flag whose false value is
		// followed by the value.
		ModelChangeItem item = new ModelChangeItem(mm);
		item.changeType = in.readInt();
		item.tdNo = in.readInt();
		item.teNo = in.readInt();
		switch (item.changeType) {
		case 11:
		case 12:
			break;
		default:
			item.pdNo = in.readInt();
			if (!in.readBoolean()) {
				item.refNo = in.readInt();
			}
			item.after = in.readBoolean();
			if (!in.readBoolean()) {
				readFieldEntry(in, item, mm);
			}
		}
		return item;
	}

	public boolean applyChangeItem(IChangeItem item, long lastModified)
			throws ApplyChangeRecordException {
		if (item instanceof ModelChangeItem) {
			updater.applyChangeItem((ModelChangeItem) item);
			return true;
		}
		return false;
	}

	public void finalizeChangeRecordReading() {
		updater.finalizeChangeRecordReading();
	}

	/**
	 * Read all instances for the given TypeManager
	 */
	private void readElements(TypeManager tm)
			throws InconsistentDataStructureException {
		try {
			ITypedElementDataStreamReader reader = factory.getDataReader(tm);
			if (reader != null)
				reader.readElements();
		} catch (IOException e) {
			// A missing file in a fresh repository means there is nothing to load yet. Any other
			// IO failure becomes an InconsistentDataStructureException.
			if (e instanceof FileNotFoundException && pers != null
					&& pers.fresh)
				return; // no data found to load, first program start
			throw new InconsistentDataStructureException(
					"Problem loading table data.", e);
		}
	}

	private void readFieldEntry(DataInputStream in, ModelChangeItem item,
			MetaModel mm) throws IOException, ApplyChangeRecordException {
		// The encoding of the value depends on the property's type. A missing type or property
		// therefore fails the record, because the value cannot be decoded.
		TypeDefinition td = mm.getUserType(item.tdNo);
		if (td == null) {
			throw new ApplyChangeRecordException("Didn't find: "
					+ item.getBaseElementString());
		}
		PropertyDefinition pd = td.getPropDef(item.pdNo);
		if (pd == null) {
			throw new ApplyChangeRecordException("Didn't find: "
					+ item.getPropertyString());
		}

		TypeDefinition pType = pd.getType();
		// Relations store the related element's pk as an int; base types store the value itself.
		if (!pType.isBaseType()) {
			item.relNo = in.readInt();
		} else {
			item.entry = readBaseType(in, pType, item);
		}
	}

	private IFieldEntry readBaseType(DataInputStream in, TypeDefinition td,
			ModelChangeItem item) throws IOException {
		// The controlled path check comes first. An unrecognised base type reads nothing and
		// returns null.
		if (td instanceof ControlledPathTypeDefinition) {
			return readCPath(in, (ControlledPathTypeDefinition) td, item);
		} else if (td instanceof StringTypeDefinition)
			return new StringElement(in.readUTF());
		else if (td instanceof IntegerTypeDefinition)
			return new IntegerElement(in.readInt());
		else if (td instanceof BooleanTypeDefinition)
			return new BooleanElement(in.readBoolean());
		else if (td instanceof DecimalTypeDefinition)
			return new DecimalElement(in.readDouble());
		else if (td instanceof DateTypeDefinition)
			return new DateElement(in.readLong());
		else
			return null;
	}

	private ControlledPath readCPath(DataInputStream in,
			ControlledPathTypeDefinition td, ModelChangeItem item)
			throws IOException {
		ControlledPath cPath = new ControlledPath(td);
		// Each segment holds a type index as one byte, followed by a pk as an int.
		int size = in.readByte();
		for (int i = 0; i < size; i++) {
			int relTypeIndex = in.readByte();
			// The index is stored unsigned; for example, byte -56 becomes 200, giving a range of 0
			// to 255.
			if (relTypeIndex < 0)
				relTypeIndex += 256; // the byte conversion
			int relTypePk = in.readInt();
			cPath.addSegment(relTypeIndex, relTypePk);
		}
		// The path is kept on the item as cPath as well as returned as the entry.
		item.cPath = cPath;
		return cPath;
	}

}
