/*
 * Applies model change items read from change records to the in-memory model, then announces what
 * changed. applyChangeItem dispatches on the item's change type: creation and deletion go to the
 * element's type manager, and any other type resolves the target element and value, then routes to
 * the replace, insert or remove handler or the controlled-path update. The handlers record touched
 * types, properties and relations in a lazily created ChangeRecordChanges kept in the dto field,
 * which accumulates across calls. finalizeChangeRecordReading closes a batch: it publishes the
 * accumulated changes, clears the field and saves through the manager. Entries that are
 * HistoryEntry objects are not replaced or removed directly; their orig field is rewritten
 * instead.
 */
package de.evbenia.model.history.process;

import de.evbenia.core.logging.Logger;
import de.evbenia.core.notification.EventType;
import de.evbenia.core.notification.Notifier;
import de.evbenia.model.elements.entities.ControlledPath;
import de.evbenia.model.elements.entities.DateElement;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.IListEntry;
import de.evbenia.model.elements.entities.PropertyList;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.persistence.ModelChangeItem;
import de.evbenia.model.elements.process.ControlledPathManager;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.elements.process.TypeManager;
import de.evbenia.model.evaluation.formatting.DateFormatter;
import de.evbenia.model.history.entities.ChangeRecordChanges;
import de.evbenia.model.history.entities.HistoryEntry;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.persistence.changeRecords.ApplyChangeRecordException;

import java.util.List;

/**
 * This class handles changes from change records and updates the model accordingly.
 */
public class ChangeRecordUpdater {

    /**
     * Event sent with the accumulated ChangeRecordChanges when a batch of change records is
     * finalized.
     */
    public static final EventType CHANGE_RECORD_LOADED = new EventType();
    
    private ModelKernelManager mgr;
    /**
     * Null until the first change is recorded, then shared by all apply calls until
     * finalizeChangeRecordReading resets it.
     */
    private ChangeRecordChanges dto;
    
    public ChangeRecordUpdater(ModelKernelManager mgr) {
        this.mgr = mgr;
    }
    
    /**
     * Fails when the item's type definition cannot be resolved, and marks the type manager dirty
     * before any change. Change type 11 creates, 12 deletes, and every other value is handled as a
     * property change.
     */
    public void applyChangeItem(ModelChangeItem item) throws ApplyChangeRecordException {
        TypeDefinition td = item.getTypeDef();
        if (td == null) {
            throw new ApplyChangeRecordException("Didn't find: "+item.getBaseElementString());
        }
        TypeManager tm = mgr.getTypeManager(td);
        tm.markDirtyFromCR();
        TypedElement te;
        switch (item.changeType) {
        case 11: { // create
            // Checked before updateElement so it reflects the state prior to creation; related
            // types are marked dirty only when the number was already taken.
            boolean inUse = tm.pkIsInUse(item.teNo);
            te = tm.updateElement(item.teNo);
            if (inUse) {
                mgr.markRelatedTypesDirty(td, true);
            }
            getDTO().types.add(te.getType());
            break; }
        case 12: { // delete
            te = tm.deleteElement(item.teNo);
            // Related types are marked dirty even when no element was found, but the type is
            // recorded only for a non-null result.
            mgr.markRelatedTypesDirty(td, true);
            if (te != null) {
                getDTO().types.add(te.getType());
            }
            break;  }
        default: // property changes
            // Deleted elements are accepted so property changes to them still apply; a missing
            // base element is logged and created on the fly instead of failing.
            te = tm.getActiveOrDeletedElement(item.teNo);
            if (te == null) {
                Logger.logInternalError(this, "Problem during reading CRs: Didn't find the base for: "+item+" ---> created it on the fly.", null);
                te = tm.updateElement(item.teNo);
            }
            applyPropertyUpdate(te, item);
            break;
        }
    }
    
    private void applyPropertyUpdate(TypedElement te, ModelChangeItem item) throws ApplyChangeRecordException {
    	PropertyDefinition pd = item.getProperty();
        if (pd == null) {
            throw new ApplyChangeRecordException("Didn't find: "+item.getPropertyString());
        }
        
        /* Get the value */
        IFieldEntry value = null;
        TypedElement ref = null;
        // Controlled-path items skip the change-type switch below and are always applied as a
        // replacement.
        if (item.cPath != null) {
	        applyCPathUpdate(te, pd, item.cPath);
	        return;
        } else {
	        TypeDefinition ptype = pd.getType();
	        // For a non-base property type with relNo >= 0, the value is the referenced element
	        // and must exist; a negative refNo leaves the position reference null. Otherwise the
	        // raw entry from the item is used.
	        if (!ptype.isBaseType() && item.relNo >= 0) {
	            TypeManager  tm = mgr.getTypeManager(ptype);
	            value = tm.getElement(item.relNo);
	            if (value == null) {
	                throw new ApplyChangeRecordException("Didn't find: "+item.valueToString());
	            }
	            if (item.refNo >= 0) {
	                ref = tm.getElement(item.refNo);
	            }
	        } else {
	            value = item.entry;
	        }
        }


        // Change types other than 13, 14 and 15 leave the element unchanged here.
        switch (item.changeType) {
        case 13: // replace
            applyPropertyReplace(te, pd, value, ref);
            return;
        case 14: // insert
            applyRelationInsert(te, pd, (TypedElement)value, ref, item.after);
            return;
        case 15: // remove
            applyRelationRemove(te, pd, (TypedElement)value);
            return;
        }
    }
    
    
    /**
     * Returns the first index whose entry equals ref, except that a HistoryEntry matches only
     * through its orig field, never by itself. Returns -1 for a null ref or no match.
     */
    private int indexOfOrig(Object ref, List<IListEntry> list) {
        // search original element info in attached list data. 
        int arrIndex;
        if (ref == null) {
            return -1;
        }
        for (arrIndex = 0; arrIndex < list.size(); arrIndex++) {
            Object object = list.get(arrIndex);
            if (object == null) continue;
            if (object instanceof HistoryEntry) {
                if (((HistoryEntry)object).orig != null && ((HistoryEntry)object).orig.equals(ref)) {
                    return arrIndex;
                }
                continue;
            }
            if (object.equals(ref)) {
                return arrIndex;
            }
        }
        return -1;
    }
    
    /**
     * Only to-one properties are allowed. A HistoryEntry value keeps its place and only its orig
     * changes, and a null entry marks it hidden; any other value is overwritten, with a date
     * element first given the property's formatter if it has none.
     */
    private void applyPropertyReplace(TypedElement te, PropertyDefinition pd, IFieldEntry entry, TypedElement ref) throws ApplyChangeRecordException {
        IFieldEntry old = te.getProperty(pd);
        if (pd.isToMany()) {
            throw new ApplyChangeRecordException("Replacing is only applicable for to-one properties, not for "+
                pd.getPropName());
        }
        if (old instanceof HistoryEntry) {
            ((HistoryEntry)old).orig = entry;
            if (entry == null) {
                ((HistoryEntry)old).hiddenByUpdater = true;
            }
        } else {
            if (entry instanceof DateElement && ((DateElement)entry).formatter == null) {
                ((DateElement)entry).formatter = (DateFormatter)pd.getFormatter();
            }
            te.setProperty(pd, entry);
        }
        getDTO().props.add(pd);
        // Relations are recorded only when the new value is an element; null and plain values add
        // just the property.
        if (entry instanceof TypedElement) {
            getDTO().rels.add(new Object[] {pd, entry});
        }
    }
    
    @SuppressWarnings("unchecked")
	private void applyRelationInsert(TypedElement te, PropertyDefinition pd, 
            TypedElement rel, TypedElement ref, boolean after) throws ApplyChangeRecordException {
    	
        // check if insert allowed and get new list element for attachment
        if (!pd.isToMany()) {
            throw new ApplyChangeRecordException("Inserting is only applicable for to-many properties, not for "+
                pd.getPropName());
        }
    	// Expects the to-many property value to be a PropertyList whose list is modified in place.
    	List<IListEntry> list = ((PropertyList)te.getProperty(pd)).list;
        IListEntry erel = rel;
        
        // An element already in the list is removed first, so the insert below moves it. Otherwise
        // a HistoryEntry whose orig is rel is searched for; if PropertyHandler.contains reports
        // false the method returns without inserting or recording, else that HistoryEntry is taken
        // out and reinserted in place of rel.
        if (!list.contains(rel)) {
            for (int i = 0; i < list.size(); i++ ) {
                IListEntry entry = list.get(i);
                if (entry instanceof HistoryEntry) {
                    if (((HistoryEntry)entry).orig != null && ((HistoryEntry)entry).orig.equals(rel)) {
                        if (!PropertyHandler.contains(list, rel)) {
                            return;
                        }
                        list.remove(entry);
                        erel = entry;
                        break;
                    }
                }
            }
        } else {
            list.remove(rel);
        }

        // get Index of new element
        int arrIndex;
        // Without ref, after appends (-1) and before puts it at the front. With ref the index is
        // its position, plus one for after: in [A, B, C] with ref B and after, 1 + 1 = 2 inserts
        // before C. An unfound ref gives 0 for after and -1, meaning append, for before.
        if (ref == null) {
            arrIndex = after ? -1 : 0;
        } else {
            arrIndex = indexOfOrig(ref, list) + (after ? +1 : 0);
        }
        
        // insert rel into list
        if (arrIndex < 0 || arrIndex >= list.size()) {
            list.add(erel);
        } else {
            list.add(arrIndex, erel);
        }

        getDTO().props.add(pd);
        getDTO().rels.add(new Object[] {pd, rel});
    }

    
    @SuppressWarnings("unchecked")
	private void applyRelationRemove(TypedElement te, PropertyDefinition pd, 
                                TypedElement rel) throws ApplyChangeRecordException {
        // Removing from a to-one property is applied as a replacement with null.
        if (!pd.isToMany()) {
            applyPropertyReplace(te, pd, null, null);
            return;
        }

        // get Index of element to remove
        int arrIndex;
        List<IListEntry> list = ((PropertyList)te.getProperty(pd)).list;
        arrIndex = indexOfOrig(rel, list);
        // The element to remove must be found directly or as the orig of a HistoryEntry, otherwise
        // the record cannot be applied.
        if (arrIndex < 0 || arrIndex >= list.size()) {
            throw new ApplyChangeRecordException("Cannot find removal reference in "+te+"."+
            		pd.getName()+" for: "+rel);
        }

        Object obj = list.get(arrIndex);
        // A HistoryEntry is emptied and hidden instead of removed, so the list keeps its length
        // and positions.
        if (obj instanceof HistoryEntry) {
            ((HistoryEntry)obj).orig = null;
            ((HistoryEntry)obj).hiddenByUpdater = true;
        } else {
            list.remove(arrIndex);
        }
        getDTO().props.add(pd);
        getDTO().rels.add(new Object[] {pd, rel});
    }

    /**
     * The path is first stored as the property value, then initialized against the manager, and
     * only then adapted to the element and property.
     */
    private void applyCPathUpdate(TypedElement te, PropertyDefinition pd, ControlledPath cPath) throws ApplyChangeRecordException {
	        applyPropertyReplace(te, pd, cPath, null);
	        ControlledPathManager cpm = ControlledPathManager.getDefault();
        	cpm.initializeControlledPath(cPath, mgr);
	        cpm.adaptControlledPath(te, pd, cPath);
    }
    
    /**
     * Created on first use so that a batch without recorded changes sends no notification.
     */
    private ChangeRecordChanges getDTO() {
        if (dto == null) {
            dto = new ChangeRecordChanges();
        }
        return dto;
    }
    
    /**
     * Notifies only when something was recorded, but saves data on every call.
     */
    public void finalizeChangeRecordReading() {
        if (dto != null) {
            Notifier.notify(CHANGE_RECORD_LOADED, dto);
        }
        dto = null;
        mgr.saver.saveData();
    }

}
