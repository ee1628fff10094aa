/*
 * Saves the global variables. getChangeItems turns the manager's dirty elements into change items,
 * stores a full XML snapshot and clears the undo list. writeChangeItem serializes each item in the
 * layout VariablesLoader.readChangeRecordEntry reads back. Dirtiness comes only from pending undo
 * transactions, so no changes are reported until setUndoManager has been called.
 */
package de.evbenia.model.variables.persistence;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.variables.process.VariablesManager;
import de.evbenia.persistence.changeRecords.ChangeRecord;
import de.evbenia.persistence.changeRecords.IChangeItem;
import de.evbenia.persistence.repository.IDataSaver;
import de.evbenia.persistence.repository.RepositoryPersistor;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Persistor for global shared variables.
 */
public class VariablesSaver implements IDataSaver {

	private RepositoryPersistor pers;
	private final VariablesManager mgr;
	private VariablesMemento memento;
	private UndoManager undoManager;
	
	public VariablesSaver(VariablesManager mgr){
		this.mgr = mgr;
		memento = new VariablesMemento(mgr);
	}

	public void setRepositoryPersistor(RepositoryPersistor pers){
		this.pers = pers;
	}
	
	public double getPriorityLevel(){
		return 3.1;
	}
	
	public II18nMsg getDescription(){
		return I18NKeys.saveVarDesc;
	}

	public boolean isDirty() {
		// With no undo manager set, the saver is never dirty.
		if(undoManager!=null && undoManager.hasUndoTransactions())
			return true;
		return false;
	}
	
	public boolean isFinalDirty() {
		return mgr.finalDirty;
	}
	
	public void resetFinalDirty() {
		mgr.finalDirty = false;
	}

	public void setUndoManager(UndoManager undoManager) {
		this.undoManager = undoManager;
	}
	
	public List<IChangeItem> getChangeItems(){
		if(isDirty()){
			// Save all dirty variables.
			// Generate the corresponding change items.
			List<IChangeItem> list = mgr.commitDirtyElements(); 
			// Generate a copy of the current metadata structure and save it.
			pers.setVariables(StringUtil.toByteArray(memento.marshal(mgr)),0);
			// Clearing the undo list makes the next call return an empty list until new edits are
			// made.
			undoManager.clearUndoList();
			return list;
		}
		return Collections.emptyList();
	}

	public boolean writeChangeItem(IChangeItem item, DataOutputStream out) throws IOException {
		// Items whose tag is not 5 return false, so another saver can write them.
		if(item.getType() == 5){
			VariablesChangeItem ci = (VariablesChangeItem)item;
			out.writeByte(ci.type);
			out.writeInt(ci.id);
			switch(ci.type){
			case VariablesChangeItem.NAME:
			case VariablesChangeItem.TYPE:
			case VariablesChangeItem.RULE:
				// name must be non-null for these kinds, since writeUTF throws a
				// NullPointerException on null.
				out.writeUTF(ci.name);
			}
			return true;
		}
		return false;
	}
	
	public void commitChanges(ChangeRecord restricted){
	}

	/**
	 * Generates a serialized version of the variables and pass it on to
	 * the persistence layer. 
	 */
	public void persistGlobalVariables(){
		// Stores the same snapshot as getChangeItems, but without creating change items or
		// clearing the undo list.
		pers.setVariables(StringUtil.toByteArray(memento.marshal(mgr)),0);
	}
}
