/*
 * Brings persisted parametric filters into the manager. At load time it reads the repository's
 * filter XML through the memento. During change-record replay it reads length-prefixed type 4
 * entries and applies them. When an applied entry differs from the current state, it replaces the
 * manager's filters and sends MODIFIED.
 */
package de.evbenia.model.filters.persistence;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.filters.process.ParametricFiltersManager;
import de.evbenia.persistence.changeRecords.ApplyChangeRecordException;
import de.evbenia.persistence.changeRecords.IChangeItem;
import de.evbenia.persistence.repository.IDataLoader;
import de.evbenia.persistence.repository.InconsistentDataStructureException;
import de.evbenia.persistence.repository.RepositoryPersistor;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;

/**
 * Loader für die Parametric Filters.
 */
public class ParametricFiltersLoader implements IDataLoader {

    /** Referenz auf den RepositoryPersistor. */
    private RepositoryPersistor pers;

    /** Das Memento. */
    private ParametricFilterMemento memento;


    /**
     * Konstruktor.
     *
     * @param mgr Der Manager der Parametric Filters.
     */
    public ParametricFiltersLoader(ParametricFiltersManager mgr) {
        // The memento wraps the given manager, so both loading paths write into that same
        // instance.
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
    public II18nMsg getLoadDescription() {
        return I18NKeys.filterLoadTask;
    }

    @Override
    public II18nMsg getInitDescription() {
        return null;
    }

    @Override
    public void dispose() {
        //Nothing to do.
    }

    @Override
    public void loadData() throws InconsistentDataStructureException {
        if (pers.hasRepositoryFile()) {
            try {
                // A FileNotFoundException is ignored and leaves the filters unchanged. Any other
                // IOException becomes an InconsistentDataStructureException.
                memento.loadAndInstantiate(new StringReader(pers.getParametricFilters()));
            } catch (FileNotFoundException e) {   //NOSONAR
                //Nothing to do.
            } catch (IOException e) {
                throw new InconsistentDataStructureException("Cannot load parametric filters from repository.", e);
            }
        }
    }

    @Override
    public void initializeData() {
        //Nothing to do.
    }

    @Override
    public IChangeItem readChangeRecordEntry(byte type, DataInputStream in) {
        // Only type 4 entries are read here; any other type yields null.
        if (type != 4) {
            return null;
        }
        ParametricFiltersChangeItem ci = new ParametricFiltersChangeItem();
        try {
            // The entry is an int length followed by that many bytes, the same layout the saver's
            // writeChangeItem produces. A short or broken stream returns null instead of a partial
            // item.
            int length = in.readInt();
            ci.data = new byte[length];
            in.readFully(ci.data);
        } catch (IOException e) {
            return null;
        }
        return ci;
    }

    @Override
    public boolean applyChangeItem(IChangeItem item, long lastModified) throws ApplyChangeRecordException {
        if ((item instanceof ParametricFiltersChangeItem)) {
            byte[] data = ((ParametricFiltersChangeItem)item).data;
            // Marshals the current manager and compares it byte for byte with the entry. When they
            // are equal, nothing is reloaded, but the item still counts as applied.
            if (!Arrays.equals(data, StringUtil.toByteArray(memento.marshal(memento.mgr)))) {
                // Marks the manager final-dirty and hands the new bytes with the record's
                // timestamp to the persistor before reloading.
                memento.mgr.finalDirty = true;
                pers.setParametricFilters(data, lastModified);
                try {
                    // Clearing comes first because the memento reloads into the same manager
                    // instance, so old categories would otherwise stay next to the loaded ones.
                    memento.mgr.filters.clear();
                    memento.loadAndInstantiate(new StringReader(StringUtil.getAsString(data)));
                } catch (FileNotFoundException e) {
                    //Nothing to do.
                } catch (IOException e) {
                    throw new ApplyChangeRecordException("Cannot load parametric filters change record: " + e.getMessage());
                }
                Notifier.notify(memento.mgr.MODIFIED);
            }
            return true;
        }
        // Items of other classes are left for other loaders.
        return false;
    }

    @Override
    public void finalizeChangeRecordReading() {
        //Nothing to do.
    }

}
