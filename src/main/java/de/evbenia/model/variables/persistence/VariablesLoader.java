/*
 * Restores the global variables from the repository and replays stored change records onto the
 * variables manager. loadData parses the stored XML text through the memento into the manager.
 * readChangeRecordEntry decodes the entries that VariablesSaver.writeChangeItem wrote, and
 * applyChangeItem applies each one to the validation context's variable list.
 * finalizeChangeRecordReading must come after the replay: it notifies the manager and writes the
 * updated XML back with the timestamp of the last applied item.
 */
package de.evbenia.model.variables.persistence;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.variables.process.VariablesManager;
import de.evbenia.persistence.changeRecords.ApplyChangeRecordException;
import de.evbenia.persistence.changeRecords.IChangeItem;
import de.evbenia.persistence.repository.IDataLoader;
import de.evbenia.persistence.repository.InconsistentDataStructureException;
import de.evbenia.persistence.repository.RepositoryPersistor;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;

/**
 * Loader for global shared variables.
 */
public class VariablesLoader implements IDataLoader {

	private RepositoryPersistor pers;
	private VariablesMemento memento;
	/**
	 * Stays -1 while no variables change item has been applied since the last finalize;
	 * applyChangeItem sets it and finalizeChangeRecordReading resets it.
	 */
	private long lastModified = -1;
	
	/**
	 * Creates a new variables loader referring to the specified {@link VariablesManager}.
	 */
	public VariablesLoader(VariablesManager mgr){
		// The memento keeps this manager as its root, so loading fills the existing manager
		// instead of creating a new one.
		memento = new VariablesMemento(mgr);
	}
	
	public void setRepositoryPersistor(RepositoryPersistor pers){
		this.pers = pers;
	}

	public double getPriorityLevel(){
		return 3.1;
	}
	
	public II18nMsg getLoadDescription(){
		return I18NKeys.varLoadTask;
	}

	public II18nMsg getInitDescription(){
		return null;
	}
	
	public void dispose(){
	}
	
	public void loadData() throws InconsistentDataStructureException {
		if(pers.hasRepositoryFile()){
			try {
				// A FileNotFoundException is ignored and leaves the variables unchanged; any other
				// IOException becomes an InconsistentDataStructureException.
				memento.loadAndInstantiate(new StringReader(pers.getVariables()));
			} catch (FileNotFoundException e) {
				// Ignore
			} catch (IOException e) {
				throw new InconsistentDataStructureException("Cannot load variables from repository.",e);
			}
		}
	}
	
	public void initializeData() {
		// This loader does not create any default instances.
	}

	public IChangeItem readChangeRecordEntry(byte type, DataInputStream in) {
		// Tag 5 is the value VariablesChangeItem.getType returns; any other tag yields null so
		// another loader can read the entry.
		if(type==5){
			try{ 
				// The layout must mirror VariablesSaver.writeChangeItem: a byte kind, an int id,
				// then a UTF string only for NAME, TYPE and RULE. A read failure also yields null.
				VariablesChangeItem ci = new VariablesChangeItem(in.readByte(),in.readInt());
				switch(ci.type){
				case VariablesChangeItem.NAME:
				case VariablesChangeItem.TYPE:
				case VariablesChangeItem.RULE:
					ci.name = in.readUTF();
				}
				return ci;
			}catch(IOException e){
				// Cannot read change record
			}
		}
		return null;
	}

	public boolean applyChangeItem(IChangeItem item, long lastModified) throws ApplyChangeRecordException {
		if(item instanceof VariablesChangeItem){
			// Marks that something was applied; the last item's timestamp is the one finalize
			// persists with.
			this.lastModified = lastModified;
			// All global variables of the validation context.
			final List<VariableDefinition> vars = memento.mgr.globalContext.validationCtx.variables;
			final VariablesChangeItem ci = (VariablesChangeItem)item;
			VariableDefinition var = null;
			
			// Linear search by id; var stays null when no definition has this id.
			for(VariableDefinition v : vars){
				if(v.id == ci.id){
					var = v;
					break;
				}
			}

			if(ci.type == VariablesChangeItem.CREATE){
				// A CREATE for an id already present fails; the new definition gets only its id,
				// and its name, type and rule arrive through later items.
				if(var!=null) throw new ApplyChangeRecordException("Variable already exist: "+var.name+" id="+ci.id);
				var = new VariableDefinition();
				var.id=ci.id;
				vars.add(var);
			}else{
				if(var==null) throw new ApplyChangeRecordException("Variable doesn''t exist. id="+ci.id);
			
				switch(ci.type){
				case VariablesChangeItem.NAME: 
					// The manager is notified before the name actually changes.
					memento.mgr.aboutToChangeVarName();
					var.name = ci.name;
					break;
				case VariablesChangeItem.TYPE: 
					var.type = ci.name;
					break;
				case VariablesChangeItem.RULE: 
					// RULE values are stored in the path field.
					var.path = ci.name;
					break;
				case VariablesChangeItem.DELETE: 
					// A kind outside these cases matches no branch but still returns true.
					vars.remove(var);
				}
			}
			return true;
		}
		return false;
	}

	public void finalizeChangeRecordReading() {
		if(lastModified!=-1){
			// The manager is notified before the snapshot is marshalled and stored.
			memento.mgr.applyChangeItem();
			// Persist those changes.
			pers.setVariables(StringUtil.toByteArray(memento.marshal(memento.mgr)),lastModified);
		}
		lastModified = -1;
	}
}
