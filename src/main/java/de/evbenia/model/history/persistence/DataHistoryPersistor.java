package de.evbenia.model.history.persistence;

import de.evbenia.core.accessControl.ModifierRecord;
import de.evbenia.core.utils.SortedMapOfLists;
import de.evbenia.model.elements.entities.DateElement;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.persistence.ModelChangeItem;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.history.entities.DataRecord;
import de.evbenia.model.history.entities.ElementDataRecord;
import de.evbenia.model.history.entities.HistoryTypes;
import de.evbenia.model.history.entities.OldDataRecord;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.entities.MetaModel;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.persistence.changeRecords.ChangeRecord;
import de.evbenia.persistence.changeRecords.IChangeItem;
import de.evbenia.persistence.changeRecords.IChangeRecordListener;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The global data history: one modifier per change record with its element and property records,
 * written and read as bytes.
 */
public class DataHistoryPersistor implements IChangeRecordListener {

	/** Archive-exists indicator, appended to a property's record list when records of it were archived. */
	public static final DataRecord dummy = new OldDataRecord();

	/** Value tags of the written property values. */
	private static final byte NULL_VALUE = 0;
	private static final byte STRING_VALUE = 1;
	private static final byte INTEGER_VALUE = 2;
	private static final byte LONG_VALUE = 3;
	private static final byte DOUBLE_VALUE = 4;
	private static final byte BOOLEAN_VALUE = 5;

	/** Resolves the type and property ids. */
	public final MetaModelManager mmm;

	/** The kernel manager (null for archives). */
	public final ModelKernelManager kMgr;

	/** All records of each modifier. */
	public final SortedMapOfLists<ModifierRecord, DataRecord> timeSorted = new SortedMapOfLists<>();

	/** The element creations and deletions of each type. */
	public final SortedMapOfLists<TypeDefinition, ElementDataRecord> createsDeletes = new SortedMapOfLists<>();

	/** The property records by type, element pk and property, in time order. */
	public final Map<TypeDefinition, Map<Integer, Map<PropertyDefinition, List<DataRecord>>>> propChanges = new HashMap<>();

	/** The id of the next new modifier. */
	private int nextModifierId;

	/** The modifiers of the last {@link #readModifiers(InputStream)} by their stored id. */
	private final Map<Integer, ModifierRecord> loadedModifiers = new HashMap<>();

	/**
	 * @param mmm the metamodel manager
	 * @param kMgr the kernel manager, may be null
	 */
	public DataHistoryPersistor(MetaModelManager mmm, ModelKernelManager kMgr) {
		this.mmm = mmm;
		this.kMgr = kMgr;
	}

	@Override
	public void changeRecordAdded(ChangeRecord record) {
		if (ModelHistoryManager.captureHistory) addChanges(record);
	}

	/**
	 * Adds the model changes of the change record as one new modifier with its records.
	 *
	 * @param cr the change record
	 */
	public void addChanges(ChangeRecord cr) {
		ModifierRecord modifier = new ModifierRecord();
		modifier.id = nextModifierId;
		modifier.userID = cr.userId;
		modifier.time = cr.date;
		List<DataRecord> records = new ArrayList<>();
		for (IChangeItem change : cr.getEntries()) {
			if (change instanceof ModelChangeItem) {
				DataRecord record = addRecord(modifier, (ModelChangeItem) change);
				if (record != null) {
					records.add(record);
				}
			}
		}
		if (!records.isEmpty()) {
			nextModifierId++;
			timeSorted.put(modifier, records);
		}
	}

	/**
	 * Creates the record of a change item and files it under its type or property.
	 *
	 * @return the record, or null if the item does not map to one
	 */
	private DataRecord addRecord(ModifierRecord modifier, ModelChangeItem item) {
		TypeDefinition td = item.getTypeDef();
		if (td == null) {
			return null;
		}
		int pk = item.teNo;
		if (item.changeType == HistoryTypes.CR_CREATE || item.changeType == HistoryTypes.CR_DELETE) {
			ElementDataRecord record = new ElementDataRecord(modifier, td, pk,
					(item.changeType == HistoryTypes.CR_CREATE) ? HistoryTypes.HIST_CREATE : HistoryTypes.HIST_DELETE);
			createsDeletes.addElement(td, record);
			return record;
		}
		PropertyDefinition pd = item.getProperty();
		if (pd == null) {
			return null;
		}
		boolean baseType = pd.getType().isBaseType();
		int changeType;
		switch (item.changeType) {
		case HistoryTypes.CR_REPLACE:
			changeType = baseType ? HistoryTypes.HIST_REPLACE : HistoryTypes.HIST_ADD;
			break;
		case HistoryTypes.CR_INSERT:
			changeType = item.after ? HistoryTypes.HIST_AFTERINSERT : HistoryTypes.HIST_BEFOREINSERT;
			break;
		case HistoryTypes.CR_REMOVE:
			changeType = HistoryTypes.HIST_REMOVE;
			break;
		default:
			return null;
		}
		Object value = baseType ? storedValue(item.entry) : Integer.valueOf(item.relNo);
		DataRecord record = new DataRecord(modifier, changeType, td, pk, pd, value);
		if (item.changeType == HistoryTypes.CR_INSERT) {
			record.refNo = item.refNo;
		}
		buildPropertyBranch(td, pk, pd).add(record);
		return record;
	}

	/**
	 * @return the value kept for a base type entry (dates as their long value)
	 */
	private static Object storedValue(IFieldEntry entry) {
		if (entry == null) {
			return null;
		}
		if (entry instanceof DateElement) {
			return ((DateElement) entry).getLongValue();
		}
		return entry.getValue();
	}

	/**
	 * @param td the type
	 * @param pk the element's primary key
	 * @param pd the property
	 * @return the record list of the property of the element, created if missing
	 */
	public List<DataRecord> buildPropertyBranch(TypeDefinition td, int pk, PropertyDefinition pd) {
		return propChanges.computeIfAbsent(td, t -> new HashMap<>())
				.computeIfAbsent(pk, k -> new HashMap<>())
				.computeIfAbsent(pd, p -> new ArrayList<>());
	}

	/**
	 * @return the time of the oldest modifier, or -1 if there is none
	 */
	public long getOldestModifierTime() {
		long oldest = -1;
		for (ModifierRecord modifier : timeSorted.keySet()) {
			if (oldest < 0 || modifier.time < oldest) {
				oldest = modifier.time;
			}
		}
		return oldest;
	}

	/**
	 * After loading: drops the modifiers without records, sorts them by time and numbers them anew,
	 * so that modifiers from the history file and from replayed change records get distinct ids.
	 */
	public void cleanUpModifiers() {
		timeSorted.values().removeIf(List::isEmpty);
		timeSorted.sortKeys();
		int id = 0;
		for (ModifierRecord modifier : timeSorted.keySet()) {
			modifier.id = id++;
		}
		nextModifierId = id;
		loadedModifiers.clear();
	}

	// ---------------------------------------------------------------------------------------------
	// metamodel changes
	// ---------------------------------------------------------------------------------------------

	/**
	 * Drops all records of the deleted type.
	 *
	 * @param td the deleted type
	 */
	public void typeDeleted(TypeDefinition td) {
		createsDeletes.remove(td);
		propChanges.remove(td);
		for (List<DataRecord> records : timeSorted.values()) {
			records.removeIf(r -> r.td == td);
		}
	}

	/**
	 * Drops all records of the deleted property.
	 *
	 * @param pd the deleted property
	 */
	public void propertyDeleted(PropertyDefinition pd) {
		Map<Integer, Map<PropertyDefinition, List<DataRecord>>> elements = propChanges.get(pd.getOwner());
		if (elements != null) {
			for (Map<PropertyDefinition, List<DataRecord>> properties : elements.values()) {
				properties.remove(pd);
			}
		}
		for (List<DataRecord> records : timeSorted.values()) {
			records.removeIf(r -> r.pd == pd);
		}
	}

	/**
	 * Adapts the recorded values of a property whose base type changed to the new type.
	 *
	 * @param pd the property, already of the new type
	 * @param oldType the previous type
	 */
	public void propTypeChanged(PropertyDefinition pd, TypeDefinition oldType) {
		Map<Integer, Map<PropertyDefinition, List<DataRecord>>> elements = propChanges.get(pd.getOwner());
		if (elements == null || !oldType.isBaseType() || !pd.getType().isBaseType()) {
			return;
		}
		for (Map<PropertyDefinition, List<DataRecord>> properties : elements.values()) {
			List<DataRecord> records = properties.get(pd);
			if (records == null) {
				continue;
			}
			for (DataRecord record : records) {
				if (record == dummy) {
					continue;
				}
				IFieldEntry old = oldType.adaptValue(record.value);
				try {
					record.value = storedValue(oldType.isDefaultValue(old) ? pd.adaptValue(null)
							: pd.adaptValue(old.getValue()));
				} catch (EvaluationException e) {
					// keep the old value, as ModelHistoryManager.adaptEntry does
				}
			}
		}
	}

	// ---------------------------------------------------------------------------------------------
	// writing; records loaded from an archive are not written again
	// ---------------------------------------------------------------------------------------------

	/**
	 * @return the modifiers: count, then id, user and time of each
	 * @throws IOException if writing fails
	 */
	public byte[] writeModifiers() throws IOException {
		List<ModifierRecord> modifiers = new ArrayList<>();
		for (ModifierRecord modifier : timeSorted.keySet()) {
			if (!modifier.isArchived) {
				modifiers.add(modifier);
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(modifiers.size());
		for (ModifierRecord modifier : modifiers) {
			out.writeInt(modifier.id);
			writeString(out, modifier.userID);
			out.writeLong(modifier.time);
		}
		out.flush();
		return bytes.toByteArray();
	}

	/**
	 * @return the element records: per type its id and records (modifier id, pk, change type)
	 * @throws IOException if writing fails
	 */
	public byte[] writeElementRecords() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(createsDeletes.size());
		for (Map.Entry<TypeDefinition, List<ElementDataRecord>> entry : createsDeletes.entrySet()) {
			List<ElementDataRecord> records = current(entry.getValue());
			out.writeInt(entry.getKey().id);
			out.writeInt(records.size());
			for (ElementDataRecord record : records) {
				out.writeInt(record.modifier.id);
				out.writeInt(record.pk);
				out.writeByte(record.changeType);
			}
		}
		out.flush();
		return bytes.toByteArray();
	}

	/**
	 * @return the property records: per type, element and property their ids, an archive-exists flag
	 *         and the records (modifier id, change type, refNo, typed value)
	 * @throws IOException if writing fails
	 */
	public byte[] writePropertyValueRecords() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(propChanges.size());
		for (Map.Entry<TypeDefinition, Map<Integer, Map<PropertyDefinition, List<DataRecord>>>> typeEntry : propChanges
				.entrySet()) {
			out.writeInt(typeEntry.getKey().id);
			out.writeInt(typeEntry.getValue().size());
			for (Map.Entry<Integer, Map<PropertyDefinition, List<DataRecord>>> elementEntry : typeEntry.getValue()
					.entrySet()) {
				out.writeInt(elementEntry.getKey());
				out.writeInt(elementEntry.getValue().size());
				for (Map.Entry<PropertyDefinition, List<DataRecord>> propEntry : elementEntry.getValue().entrySet()) {
					List<DataRecord> records = current(propEntry.getValue());
					out.writeInt(propEntry.getKey().id);
					out.writeBoolean(records.size() < propEntry.getValue().size());
					out.writeInt(records.size());
					for (DataRecord record : records) {
						out.writeInt(record.modifier.id);
						out.writeByte(record.changeType);
						out.writeInt(record.refNo);
						writeValue(out, record.value);
					}
				}
			}
		}
		out.flush();
		return bytes.toByteArray();
	}

	/**
	 * @return the records that are neither the archive indicator nor loaded from an archive
	 */
	private static <T extends DataRecord> List<T> current(List<T> records) {
		List<T> result = new ArrayList<>(records.size());
		for (T record : records) {
			if (record != dummy && !record.isArchived) {
				result.add(record);
			}
		}
		return result;
	}

	private static void writeValue(DataOutputStream out, Object value) throws IOException {
		if (value == null) {
			out.writeByte(NULL_VALUE);
		} else if (value instanceof Integer) {
			out.writeByte(INTEGER_VALUE);
			out.writeInt((Integer) value);
		} else if (value instanceof Long) {
			out.writeByte(LONG_VALUE);
			out.writeLong((Long) value);
		} else if (value instanceof Number) {
			out.writeByte(DOUBLE_VALUE);
			out.writeDouble(((Number) value).doubleValue());
		} else if (value instanceof Boolean) {
			out.writeByte(BOOLEAN_VALUE);
			out.writeBoolean((Boolean) value);
		} else {
			out.writeByte(STRING_VALUE);
			writeString(out, value.toString());
		}
	}

	/** Writes a string of any length as UTF-8 bytes, -1 for null. */
	private static void writeString(DataOutputStream out, String s) throws IOException {
		if (s == null) {
			out.writeInt(-1);
		} else {
			byte[] b = s.getBytes(StandardCharsets.UTF_8);
			out.writeInt(b.length);
			out.write(b);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// reading; the modifiers first, as the records refer to their ids
	// ---------------------------------------------------------------------------------------------

	/**
	 * Reads modifiers written by {@link #writeModifiers()} and adds them, keeping their ids.
	 *
	 * @param in the bytes
	 * @throws IOException if reading fails
	 */
	public void readModifiers(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(new BufferedInputStream(in));
		loadedModifiers.clear();
		for (int i = data.readInt(); i > 0; i--) {
			ModifierRecord modifier = new ModifierRecord();
			modifier.id = data.readInt();
			modifier.userID = readString(data);
			modifier.time = data.readLong();
			loadedModifiers.put(modifier.id, modifier);
			timeSorted.getList(modifier);
			nextModifierId = Math.max(nextModifierId, modifier.id + 1);
		}
	}

	/**
	 * Reads element records written by {@link #writeElementRecords()}; records of unknown types are skipped.
	 *
	 * @param in the bytes
	 * @throws IOException if reading fails
	 */
	public void readElementRecords(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(new BufferedInputStream(in));
		MetaModel mm = mmm.getMetaModel();
		for (int t = data.readInt(); t > 0; t--) {
			TypeDefinition td = mm.getUserType(data.readInt());
			List<ElementDataRecord> list = (td != null) ? createsDeletes.getList(td) : null;
			for (int i = data.readInt(); i > 0; i--) {
				ModifierRecord modifier = loadedModifiers.get(data.readInt());
				int pk = data.readInt();
				int changeType = data.readByte();
				if (list != null && modifier != null) {
					ElementDataRecord record = new ElementDataRecord(modifier, td, pk, changeType);
					list.add(record);
					timeSorted.getList(modifier).add(record);
				}
			}
		}
	}

	/**
	 * Reads property records written by {@link #writePropertyValueRecords()}; records of unknown types or
	 * properties are skipped.
	 *
	 * @param in the bytes
	 * @throws IOException if reading fails
	 */
	public void readPropertyChanges(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(new BufferedInputStream(in));
		MetaModel mm = mmm.getMetaModel();
		for (int t = data.readInt(); t > 0; t--) {
			TypeDefinition td = mm.getUserType(data.readInt());
			for (int e = data.readInt(); e > 0; e--) {
				int pk = data.readInt();
				for (int p = data.readInt(); p > 0; p--) {
					int pdId = data.readInt();
					PropertyDefinition pd = (td != null) ? td.getPropDef(pdId) : null;
					boolean archived = data.readBoolean();
					List<DataRecord> records = new ArrayList<>();
					for (int r = data.readInt(); r > 0; r--) {
						ModifierRecord modifier = loadedModifiers.get(data.readInt());
						int changeType = data.readByte();
						int refNo = data.readInt();
						Object value = readValue(data);
						if (modifier != null && pd != null) {
							DataRecord record = new DataRecord(modifier, changeType, td, pk, pd, value);
							record.refNo = refNo;
							records.add(record);
						}
					}
					if (pd != null) {
						addPropertyRecords(buildPropertyBranch(td, pk, pd), records, archived);
					}
				}
			}
		}
	}

	/**
	 * Adds read records to a property's list (kept in time order, the archive indicator last) and to their
	 * modifiers.
	 */
	private void addPropertyRecords(List<DataRecord> list, List<DataRecord> records, boolean archived) {
		boolean hadDummy = list.remove(dummy);
		boolean merge = !list.isEmpty();
		list.addAll(records);
		if (merge) {
			Collections.sort(list);
		}
		if (hadDummy || archived) {
			list.add(dummy);
		}
		for (DataRecord record : records) {
			timeSorted.getList(record.modifier).add(record);
		}
	}

	private static Object readValue(DataInputStream in) throws IOException {
		byte tag = in.readByte();
		switch (tag) {
		case NULL_VALUE:
			return null;
		case STRING_VALUE:
			return readString(in);
		case INTEGER_VALUE:
			return Integer.valueOf(in.readInt());
		case LONG_VALUE:
			return Long.valueOf(in.readLong());
		case DOUBLE_VALUE:
			return Double.valueOf(in.readDouble());
		case BOOLEAN_VALUE:
			return Boolean.valueOf(in.readBoolean());
		default:
			throw new IOException("Unknown value tag in history data: " + tag);
		}
	}

	private static String readString(DataInputStream in) throws IOException {
		int length = in.readInt();
		if (length < 0) {
			return null;
		}
		byte[] b = new byte[length];
		in.readFully(b);
		return new String(b, StandardCharsets.UTF_8);
	}
}
