/*
 * Keeps the model kernel's per-type tables in the repository and writes model change items to a
 * data stream. A save, or a commit of a change record with entries, marshals the table of each
 * dirty type manager into bytes. Those bytes go to the repository persistor, keyed by the type id.
 * The persistor is also asked to drop the tables of types marked for deletion. Committed model
 * changes go to the history manager, which is optional: without it, change items are empty and
 * commits skip history. The persistor must be set before any save, and dirty flags are read from
 * the kernel manager.
 */
package de.evbenia.model.elements.persistence;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.elements.entities.BooleanElement;
import de.evbenia.model.elements.entities.ControlledPath;
import de.evbenia.model.elements.entities.DateElement;
import de.evbenia.model.elements.entities.DecimalElement;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.elements.process.TypeManager;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.persistence.changeRecords.ChangeRecord;
import de.evbenia.persistence.changeRecords.IChangeItem;
import de.evbenia.persistence.entities.Resource;
import de.evbenia.persistence.repository.IDataSaver;
import de.evbenia.persistence.repository.IInterimFileContributor;
import de.evbenia.persistence.repository.RepositoryPersistor;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * {@link TablesSaver} saves the object tables (one table per type) of the model kernel
 * and writes model change items to a data stream.
 * <p>
 * It uses {@link ModelHistoryManager} to collect and commit model changes and
 * {@link TypedElementDataStreamWriter} to marshal typed element tables.
 * </p>
 */
public class TablesSaver implements IDataSaver, IInterimFileContributor {

	private final ModelKernelManager mgr;
	private ModelHistoryManager histMgr;
	private RepositoryPersistor pers;

	private TypedElementDataStreamWriter dataWriter;

	public TablesSaver(ModelKernelManager mgr) {
		this.mgr = mgr;
	}

	public void setRepositoryPersistor(RepositoryPersistor pers){
		this.pers = pers;
	}

	public void setHistoryManager(ModelHistoryManager histMgr){
		this.histMgr = histMgr;
	}

	@Override
	public double getPriorityLevel() {
		return 6.0;
	}
	
	@Override
	public II18nMsg getDescription(){
		return null;
	}
	
	@Override
	public boolean isDirty() {
		return mgr.isDirty();
	}

	@Override
	public boolean isFinalDirty() {
		return mgr.isFinalDirty();
	}

	@Override
	public void resetFinalDirty() {
		mgr.clearFinalDirty();
	}

	/**
	 * Gives the history manager's combined outstanding changes, or an immutable empty list when no
	 * history manager has been set.
	 */
	public List<ModelChangeItem> getChangeItems(){
		if(histMgr != null)
			return histMgr.collectOverallChanges();
		else
			return Collections.emptyList();
	}
	
	@Override
	public boolean writeChangeItem(IChangeItem item, DataOutputStream target) throws IOException {
		// only model change items (type 1) are handled here
		if(item.getType() != 1){
			return false;
		}
		
		// The type check above is what allows this cast to ModelChangeItem.
		ModelChangeItem ci = (ModelChangeItem)item;
		try {
			// The record is built in a memory buffer and copied to target in one write, so an
			// exception while encoding leaves target unchanged.
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bos);
			// Codes 11 to 15 share a header of three ints: change type, type definition number and
			// element number. For example, code 11 with tdNo 2 and teNo 5 gives 12 bytes. Codes 13
			// to 15 go on to add the property number, the ref entry, the after flag and the new
			// entry. Any other code reaches the RuntimeException, which the catch turns into an
			// IOException.
			switch(ci.changeType){
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
				out.writeInt(ci.changeType);
				out.writeInt(ci.tdNo);
				out.writeInt(ci.teNo);
				switch(ci.changeType){
				case 13:
				case 14:
				case 15:
					out.writeInt(ci.pdNo);
					PropertyDefinition pd = ci.getProperty();
					// If the property cannot be resolved, the item still counts as handled, but
					// the buffered header never reaches target because the write below is skipped.
					if(pd == null)
						return true;
					boolean isBase = pd.getType().isBaseType();
					writeFieldEntry(out,isBase,ci.ref);
					out.writeBoolean(ci.after);
					writeFieldEntry(out, isBase, ci.entry);
				default:
				}
				target.write(bos.toByteArray());
				break;
			default:
				throw new RuntimeException("wrong change record type: " + ci.changeType);				
			}
			return true;
		}catch(Exception e){
			throw new IOException("Cannot write change item " + item,e);
		}
	}	
	
	@Override
	public void commitChanges(ChangeRecord record){
		// Only model change items (type 1) are passed to history, and all other entries of the
		// record are ignored here.
		List<ModelChangeItem> changes = new ArrayList<ModelChangeItem>();
		for(IChangeItem change : record.getEntries()){
			if(change.getType() == 1)
				changes.add((ModelChangeItem)change);
		}
		
		if(histMgr != null)
			histMgr.commitChanges(changes);
		
		// History is committed even for an empty record, but tables are rewritten only when the
		// record has entries.
		if(!record.isEmpty())
			saveToZip();
	}

	@Override
	public void saveData() {
		saveToZip();
	}

	private void saveToZip(){
		for(TypeManager tm: mgr.getDirtyTypeManagers()){
			// Each table is stored under the decimal string of its type id, so type 2 is stored
			// under "2".
			pers.setTableData(tm.getType().id + "", marshal(tm));
		}
		for(Integer id: mgr.getTypesToBeDeleted()){
			pers.deleteTableData(id+"");
		}
	}
	
	private byte[] marshal(TypeManager tm){
		return getDataWriter().writeElements(tm);
	}
	
	/**
	 * The writer is created on first use and reused by all later saves.
	 */
	private TypedElementDataStreamWriter getDataWriter(){
		if(dataWriter == null)
			dataWriter = new TypedElementDataStreamWriter();
		
		return dataWriter;
	}
	
	/************************** Marshalling of property values ********************/
	
	
	private void writeFieldEntry(DataOutputStream out, boolean isBase, IFieldEntry value) throws IOException {
		// The entry is first resolved to its current value through PropertyHandler. The layout is
		// a null flag: true with nothing after it, or false followed by the base-type value, or
		// for a reference the int primary key of the target element.
		value = PropertyHandler.getCurrentEntry(value);
		if(value == null){
			out.writeBoolean(true);
		} else {
			out.writeBoolean(false);
			if(isBase){
				writeBaseTypeValue(out, value);
			} else
				out.writeInt((((TypedElement)value).pk));
		}
	}
	
	
	///////////////////////////////////////////////////////////////////////////////////////
	// Base Types marshalling                                                            //
	///////////////////////////////////////////////////////////////////////////////////////

	public static void writeBaseTypeValue(DataOutputStream out, IFieldEntry entry) throws IOException {
		// Encoding is chosen by element class: modified UTF for strings, int, epoch milliseconds
		// as a long for dates, boolean, a controlled path, or double. An entry of any other class
		// writes nothing, so the false null flag before it is followed by no value bytes.
		if(entry instanceof StringElement)
			out.writeUTF((String) entry.getValue());
		else if(entry instanceof IntegerElement)
			out.writeInt((Integer) entry.getValue());
		else if(entry instanceof DateElement)
			out.writeLong(((Date)entry.getValue()).getTime());
		else if(entry instanceof BooleanElement)
			out.writeBoolean((Boolean)entry.getValue());
		else if(entry instanceof ControlledPath)
			writeCPath(out, (ControlledPath)entry);
		else if(entry instanceof DecimalElement)
			out.writeDouble((Double)entry.getValue());
		
	}
	
	public static void writeCPath(DataOutputStream out, ControlledPath cPath) throws IOException{
		// A valid path writes a count byte, then one byte of type id and an int primary key per
		// element; a path of 2 elements takes 1 + 2×5 = 11 bytes. An invalid path writes a single
		// 0, which reads the same as an empty path. writeByte keeps only the low 8 bits, so counts
		// or type ids above 255 wrap.
		if(cPath.isValid()){
			TypedElement[] pathElements = cPath.getPathElements();
			out.writeByte(pathElements.length);
			for(TypedElement te : pathElements){
				out.writeByte(te.getType().id);
				out.writeInt(te.pk);
			}
		}else
			out.writeByte(0);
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
