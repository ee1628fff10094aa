package de.evbenia.model.filters.process;

import de.evbenia.core.notification.EventType;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.core.utils.SortedMapOfLists;
import de.evbenia.environment.Environment;
import de.evbenia.environment.IApplicationComponent;
import de.evbenia.model.evaluation.entities.operands.FilterCategory;
import de.evbenia.model.filters.entities.NamedFilterGroup;
import de.evbenia.model.filters.entities.TypeFilter;
import de.evbenia.model.filters.persistence.ParametricFiltersLoader;
import de.evbenia.model.filters.persistence.ParametricFiltersSaver;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.process.Parser;
import de.evbenia.model.variables.process.VariablesManager;
import de.evbenia.persistence.repository.RepositoryPersistor;

import java.util.List;

/**
 * Manager der Parametric Filters.
 */
public class ParametricFiltersManager extends UndoManager implements IApplicationComponent {

    /** Modell wurde modifiziert. */
    public final EventType MODIFIED = new EventType();

    /** Modifikationen (Undo-Elemente) persistieren. */
    public EventType COMMIT_DIRTY_ELEMENTS = new EventType();


    /** Die Environment. */
    private Environment env;

    /** Der Saver der Filter. */
    private ParametricFiltersSaver saver;

    /** Wurde das Modell final verändert? */
    public boolean finalDirty;


    /** Die Filter. */
    public final SortedMapOfLists<FilterCategory, NamedFilterGroup> filters = new SortedMapOfLists<>();


    @Override
    public String getId() {
        return "ParametricFiltersManager";
    }

    @Override
    public double getPriorityLevel() {
        return 6.1;
    }

    @Override
    public void initialize(Environment env) {
        this.env = env;
        // Loader and saver are registered only if a RepositoryPersistor component exists.
        // persistFilters relies on the saver created here.
        RepositoryPersistor pers = (RepositoryPersistor) env.getComponent("RepositoryPersistor");
        if (pers != null) {
            pers.registerDataLoader(new ParametricFiltersLoader(this));
            saver = new ParametricFiltersSaver(this);
            pers.registerDataSaver(saver);
        }
    }

    @Override
    public void start() {
        //Nothing to do.
    }

    @Override
    public void dispose() {
        // Removes the listeners of MODIFIED, which applyChangeItem notifies.
        Notifier.removeListener(MODIFIED);
    }

    /**
     * Liefert alle (registrierten) Kategorie-Namen.
     *
     * @return Kategorie-Namen.
     */
    public Object[] getCategoryNames() {
        return filters.keyList();
    }

    /**
     * Liefert alle Elemente (sind 'fertig erzeugte' Filter).
     *
     * @param category Kategorie-Namen.
     * @return Fertige Filter.
     */
    public List<NamedFilterGroup> getFilterGroups(FilterCategory category) {
        // Returns null for an unknown category, not an empty list.
        if (!filters.containsKey(category)) {
            return null;
        }

        List<NamedFilterGroup> elements = filters.getElements(category);
        // Rules are parsed again on every call, so the groups reflect the current meta model and
        // validation context.
        for (NamedFilterGroup filter : elements) {
            parseFilterRules(filter);
        }
        return elements;
    }

    /**
     * Parsen der Filterregeln.
     *
     * @param group FilterGroup.
     */
    private void parseFilterRules(NamedFilterGroup group) {
        for (TypeFilter tFilter : group.typeFilters) {
            // The type is resolved by name from the meta model; getMmm returns null when that
            // component is absent.
            tFilter.td = getMmm().getType(tFilter.type);
            tFilter.rule = new Parser(getVCtx(), tFilter.td).parseAndTest(tFilter.path);
        }
    }

    /**
     * Liefert den Validation-Context.
     *
     * @return Validation-Context, <code>null</code> Falls nicht ermittelbar.
     */
    public ValidationContext getVCtx() {
        VariablesManager varMgr = (VariablesManager) env.getComponent("VariablesManager");
        // Null when no VariablesManager is registered; the parser then gets no validation context.
        return (varMgr != null ? varMgr.globalContext.validationCtx : null);
    }

    /**
     * Liefert den MetaModel-Manager.
     *
     * @return MetaModel-Manager, <code>null</code> Falls nicht 'gefunden'.
     */
    public MetaModelManager getMmm() {
        return (MetaModelManager) env.getComponent("MetaModelManager");
    }

    /**
     * Änderungen (Undo-Elemente) persistieren und Notification verschicken.
     */
    public void commitDirtyElements() {
        // Notifications fire only with pending undo transactions. Global variable changes are
        // persisted before listeners commit the filter elements.
        if (hasUndoTransactions()) {
            Notifier.notify(VariablesManager.PERSIST_GLOBAL_VARS_CHANGES);
            Notifier.notify(COMMIT_DIRTY_ELEMENTS, this);
        }
    }

    /**
     * Anwendung hat Parametric Filters final verändert, persistieren der Änderungen.
     */
    public void persistFilters() {
        // Stores the current filters immediately and marks them final dirty, so the saver reports
        // a final change.
        saver.persistFilters();
        finalDirty = true;
    }

}
