/*
 * Writes the manager's parametric filters to the repository. Pending edits are judged by the
 * manager's undo transactions. getChangeItems commits those edits, marshals the whole filter set
 * into one type 4 item, stores the bytes in the persistor and clears the undo list.
 * writeChangeItem then serializes the item as a length followed by its bytes.
 */
package de.evbenia.model.filters.persistence;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.filters.process.ParametricFiltersManager;
import de.evbenia.persistence.changeRecords.ChangeRecord;
import de.evbenia.persistence.changeRecords.IChangeItem;
import de.evbenia.persistence.repository.IDataSaver;
import de.evbenia.persistence.repository.RepositoryPersistor;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Saver der Filter.
 *
 */
public class ParametricFiltersSaver implements IDataSaver {

    /** Referenz auf den RepositoryPersistor. */
    private RepositoryPersistor pers;

    /** Der Manager der Parametric Filters. */
    private final ParametricFiltersManager mgr;

    /** Das Memento. */
    private ParametricFilterMemento memento;


    /**
     * Konstruktor.
     *
     * @param mgr Der Manager der Parametric Filters.
     */
    public ParametricFiltersSaver(ParametricFiltersManager mgr) {
        this.mgr = mgr;
        this.memento = new ParametricFilterMemento(mgr);
    }


    @Override
    public void setRepositoryPersistor(RepositoryPersistor pers) {
        this.pers = pers;
    }

    @Override
    public double getPriorityLevel() {
        return 3.2;
    }

    @Override
    public II18nMsg getDescription() {
        return I18NKeys.saveFilterDesc;
    }

    @Override
    public boolean isDirty() {
        // Counts as dirty while the manager holds undo transactions.
        return mgr.hasUndoTransactions();
    }

    @Override
    public boolean isFinalDirty() {
        return mgr.finalDirty;
    }

    @Override
    public void resetFinalDirty() {
        mgr.finalDirty = false;
    }

    @Override
    public List<IChangeItem> getChangeItems() {
        // Committing comes before the dirty check so that pending edits are pushed out first. The
        // undo list is cleared afterwards in every case, so later calls stay clean until new edits
        // arrive.
        mgr.commitDirtyElements();
        List<IChangeItem> items = new ArrayList<>();
        if (isDirty()) {
            ParametricFiltersChangeItem item = new ParametricFiltersChangeItem();
            item.data = StringUtil.toByteArray(memento.marshal(mgr));
            // Stores the same bytes as the current repository state, with 0 as the timestamp.
            pers.setParametricFilters(item.data, 0);
            items.add(item);
        }
        mgr.clearUndoList();
        return items;
    }

    @Override
    public boolean writeChangeItem(IChangeItem item, DataOutputStream out) throws IOException {
        // The type check comes before the cast, so items of other types are rejected instead of
        // failing on the cast.
        if (item.getType() != 4) {
            return false;
        }
        ParametricFiltersChangeItem ci = (ParametricFiltersChangeItem) item;
        // The length prefix lets the loader's readChangeRecordEntry know how many bytes to read
        // back.
        out.writeInt(ci.data.length);
        out.write(ci.data);
        return true;
    }

    @Override
    public void commitChanges(ChangeRecord record) {
        //Nothing to do.
    }

    /**
     * Filter werden direkt persistiert.
     */
    public void persistFilters() {
        // Stores the current state directly, without creating a change item or touching the undo
        // list.
        pers.setParametricFilters(StringUtil.toByteArray(memento.marshal(mgr)), 0);
    }

}
