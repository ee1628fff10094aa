package de.evbenia.model.history.process;

import de.evbenia.core.license.ILicenseManager;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.notification.EventType;
import de.evbenia.core.notification.Listener;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.undo.AbstractTransaction;
import de.evbenia.core.undo.IChangeOperation;
import de.evbenia.core.undo.UndoManager;
import de.evbenia.environment.Environment;
import de.evbenia.environment.IApplicationComponent;
import de.evbenia.model.elements.entities.IEntryWrapper;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.IListEntry;
import de.evbenia.model.elements.entities.PropertyList;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.persistence.ModelChangeItem;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.elements.process.events.ElementCreatedEvent;
import de.evbenia.model.elements.process.events.ElementDeletedEvent;
import de.evbenia.model.elements.process.events.PropertyChangedEvent;
import de.evbenia.model.elements.process.events.UnrelateEvent;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.history.entities.HistoryEntry;
import de.evbenia.model.history.entities.events.AbstractHistoryEvent;
import de.evbenia.model.history.entities.events.CreationEvent;
import de.evbenia.model.history.entities.events.DeletionEvent;
import de.evbenia.model.history.entities.events.PropertyEvent;
import de.evbenia.model.history.entities.events.RelationEvent;
import de.evbenia.model.history.entities.transactions.AbstractModelTransaction;
import de.evbenia.model.history.entities.transactions.CopyTransaction;
import de.evbenia.model.history.entities.transactions.CreateTransaction;
import de.evbenia.model.history.entities.transactions.CutTransaction;
import de.evbenia.model.history.entities.transactions.DeleteTransaction;
import de.evbenia.model.history.entities.transactions.IfTransaction;
import de.evbenia.model.history.entities.transactions.ImportTransaction;
import de.evbenia.model.history.entities.transactions.PasteTextTransaction;
import de.evbenia.model.history.entities.transactions.PropSetTransaction;
import de.evbenia.model.history.entities.transactions.RelateTransaction;
import de.evbenia.model.history.persistence.DataHistoryPersistor;
import de.evbenia.model.history.persistence.HistoryLogLoader;
import de.evbenia.model.history.persistence.HistoryLogSaver;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.persistence.repository.IDataLoader;
import de.evbenia.persistence.repository.RepositoryPersistor;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * The ModelHistoryManager is the central component for the model history.
 * It extends the UndoManager and implements the IApplicationComponent interface so that other modules can access it.
 * It provides methods to start, commit and roll back transactions, undo and redo them and collect the gathered events of the model.
 * It uses the Notifier to inform other parts of the application about committed transactions
 *  and handles several event listeners concerning the actual collection of the changes.
 */
public class ModelHistoryManager extends UndoManager implements IApplicationComponent {
    public static final EventType TRANSACTION_COMMITTED = new EventType();
    public static boolean captureHistory = false;

    private DataHistoryPersistor dPers;
    public HistoryLogSaver saver;
    private Stack<CreateTransaction> newLineTransactions = new Stack<>();
    private boolean newLineStarted;
    private Listener eCreateListener, eDeleteListener, pChangeListener, pUnrelateListener;

    @Override
    public String getId() {
        return "HistoryManager";
    }

    @Override
    public double getPriorityLevel() {
        return 3.2D;
    }

    @Override
    public void initialize(Environment env) {
        // Without an environment nothing is set up, including the listeners.
        if (env == null) return;

        RepositoryPersistor pers = (RepositoryPersistor) env.getComponent("RepositoryPersistor");
        MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");
        ModelKernelManager kMgr = (ModelKernelManager) env.getComponent("KernelManager");

        // dPers is created only when a MetaModelManager is present, and it is passed to the loader
        // and saver registered below.
        if (mmm != null) dPers = new DataHistoryPersistor(mmm, kMgr);

        if (pers != null) {
            pers.registerDataLoader(new HistoryLogLoader(dPers));
            pers.registerDataSaver(saver = new HistoryLogSaver(dPers));
            // The same saver instance is also registered as interim file contributor.
            pers.registerInterimFileContributor(saver);
            pers.cPers.registerCRListener(dPers);
        }

        /* Enable history capturing when a license is present that is not the Express Edition. */
        if (env.licenseInfo != null && !env.licenseInfo.getProductName().equals("Express Edition")) {
            captureHistory = true;
        }

        hookListeners();
    }

    @Override
    public void start() {}

    @Override
    public void dispose() {
        Notifier.removeListener(this);
    }

    /**
     * Returns the current DataHistoryPersistor instance
     *
     * @return the DataHistoryPersistor instance
     */
    public DataHistoryPersistor getDataHistoryPersistor() {
        return dPers;
    }

    Stack<AbstractTransaction> getRedoList() {
        return redoList;
    }

    /**
     * This method creates a transaction that logs a create action performed on the model.
     * This transaction is added to the transaction stack and registered by the
     * ModelHistoryManager as the new current transaction.
     *
     * @param multiple determines the boolean state of the transactions multiple attribute
     * @return the newly generated transaction
     */
    public CreateTransaction startCreateTransaction(boolean multiple) {
            CreateTransaction tr = new CreateTransaction(multiple);
            addTransaction(tr);
            return tr;
    }

    /**
     * This method creates a transaction that logs a delete action executed on the model.
     * This transaction is added to the transaction stack and registered by the
     * ModelHistoryManager as the new current transaction.
     *
     * @return the newly generated transaction
     */
    public DeleteTransaction startDeleteTransaction() {
            DeleteTransaction tr = new DeleteTransaction();
            addTransaction(tr);
            return tr;
    }

    /**
     * This method creates a transaction that logs a cut action executed on the model.
     * This transaction is added to the transaction stack and registered by the
     * ModelHistoryManager as the new current transaction.
     *
     * @return the newly generated transaction
     */
    public CutTransaction startCutTransaction() {
            CutTransaction tr = new CutTransaction();
            addTransaction(tr);
            return tr;
    }

    /**
     * This method creates a transaction that logs the copying of elements of the model.
     * This transaction is added to the transaction stack and registered by the
     * ModelHistoryManager as the new current transaction.
     *
     * @param deepCopy whether the elements are copied deeply
     * @return the newly generated transaction
     */
    public CopyTransaction startCopyElementsTransaction(boolean deepCopy) {
            CopyTransaction tr = new CopyTransaction(deepCopy);
            addTransaction(tr);
            return tr;
    }

    /**
     * This method creates a transaction that logs actions changing relations in the model.
     * This transaction is added to the transaction stack and registered by the
     * ModelHistoryManager as the new current transaction.
     *
     * @return the newly generated transaction
     */
    public RelateTransaction startRelateTransaction() {
            RelateTransaction tr = new RelateTransaction();
            addTransaction(tr);
            return tr;
    }

    /**
     * This method creates an IfTransaction.
     * This transaction is added to the transaction stack and registered by the
     * ModelHistoryManager as the new current transaction.
     *
     * @return the newly generated transaction
     */
    public IfTransaction startIfTransaction() {
            IfTransaction tr = new IfTransaction();
            addTransaction(tr);
            return tr;
    }

    /**
     * This method creates a transaction that logs actions changing
     * a property of an element.
     * This transaction is added to the transaction stack and registered by the
     * ModelHistoryManager as the new current transaction.
     *
     * @return the newly generated transaction
     */
    public PropSetTransaction startPropSetTransaction(IFieldEntry entry, PropertyDefinition pd) {
            PropSetTransaction tr = new PropSetTransaction(entry, pd);
            addTransaction(tr);
            return tr;
    }

    /**
     * This method creates a transaction that logs a text paste action.
     * This transaction is added to the transaction stack and registered by the
     * ModelHistoryManager as the new current transaction.
     */
    public void startPasteTextTransaction() {
            PasteTextTransaction tr = new PasteTextTransaction();
            addTransaction(tr);
    }

    /**
     * This method creates a transaction that logs an import action executed
     * on the model.
     * This transaction is added to the transaction stack and registered by the
     * ModelHistoryManager as the new current transaction.
     *
     * @return the newly generated transaction
     */
    public ImportTransaction startImportTransaction() {
            ImportTransaction tr = new ImportTransaction();
            addTransaction(tr);
            return tr;
    }

    /**
     * Marks the start of a new line. Create transactions committed afterwards are held back
     * and merged into the next committed transaction that has events.
     */
    public void startNewLineTransaction() {
            // Only the flag is set here; the handling happens in commitTransaction().
            newLineStarted = true;}

    @Override
    public boolean commitTransaction() {
        // While a new line is pending, a create transaction that has events is taken off the
        // current slot and held back without notification, and false is returned. The next
        // committed transaction with events absorbs one held creation. A commit without events
        // ends the pending state and discards one held creation.
        AbstractTransaction tr = getCurrentTransaction();

        if (newLineStarted) {
            if (tr != null && tr.hasEvents()) {
                if (tr instanceof CreateTransaction) {
                    removeTransaction();
                    newLineTransactions.push((CreateTransaction) tr);
                    return false;
                } else if (!newLineTransactions.isEmpty()) {
                    // The held creation goes in at index 0, so it comes before the transaction's
                    // own operations and is undone and redone together with them.
                    tr.operations.add(0, newLineTransactions.pop());
                    // Only one held creation is consumed per commit, so the flag stays set while
                    // others are still waiting.
                    newLineStarted = !newLineTransactions.isEmpty();
                }
            } else { // No events
                newLineStarted = false;
                if (!newLineTransactions.isEmpty()) {
                    // Only the top held creation is discarded here; any older ones stay on the
                    // stack.
                    CreateTransaction newLineTr = newLineTransactions.pop();
                    List<IChangeOperation> events = new ArrayList<>();
                    // Events are gathered before the rollback, so the notification carries what
                    // the discarded creation had recorded.
                    collectEvents(events, newLineTr);
                    newLineTr.rollback();
                    Notifier.notify(TRANSACTION_COMMITTED, events);
                }
            }
        }

        if (super.commitTransaction()) {
            List<IChangeOperation> events = new ArrayList<>();
            // The committed transaction's events are read from getTopTransaction(), not from tr,
            // which may have been wrapped or replaced above.
            tr = getTopTransaction();
            collectEvents(events, tr);
            Notifier.notify(TRANSACTION_COMMITTED, events);
            return true;
        } else {
            // Listeners are notified even when nothing was committed, but without event data.
            Notifier.notify(TRANSACTION_COMMITTED);
            return false;
        }
    }

    /**
     * Rolls back the current transaction, including a pending new line creation.
     */
    @Override
    public void rollbackCurrentTransaction() {
        List<IChangeOperation> events = new ArrayList<>();
        // Only the top held creation is rolled back and reported. The pending flag is cleared
        // regardless of how many remain.
        if (!newLineTransactions.isEmpty()) {
            CreateTransaction newLineTr = newLineTransactions.pop();
            collectEvents(events, newLineTr);
            newLineTr.rollback();
            Notifier.notify(TRANSACTION_COMMITTED, events);
        }
        newLineStarted = false;
        super.rollbackCurrentTransaction();
    }

    /**
     * Collects the events of the transactions to be undone, undoes them and
     * notifies the listeners with the collected events.
     */
    @Override
    public void undo(int count) {
        List<IChangeOperation> events = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Events are read before super.undo(count), from the top of undoList downwards. With a
            // size of 3 and a count of 5, ptr runs 2, 1, 0, -1, -2, and the negative slots are
            // skipped.
            int ptr = undoList.size() - i - 1;
            if (ptr >= 0) {
                AbstractTransaction tr = undoList.get(ptr);
                collectEvents(events, tr);
            }
        }

        super.undo(count);
        Notifier.notify(TRANSACTION_COMMITTED, events);
    }

    /**
     * Redoes the transactions, then collects the events of the redone transactions
     * and notifies the listeners with them.
     */
    @Override
    public void redo(int count) {
        super.redo(count);

        List<IChangeOperation> events = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // After super.redo(count), the redone transactions are read from the top of undoList,
            // using the same index scheme as undo.
            int ptr = undoList.size() - i - 1;
            if (ptr >= 0) {
                AbstractTransaction tr = undoList.get(ptr);
                collectEvents(events, tr);
            }
        }
        Notifier.notify(TRANSACTION_COMMITTED, events);
    }

    /**
     * This method hooks up some Listeners to defined EventTypes.
     * The method is called by the initialize method of the ModelHistoryManager.
     */
    private void hookListeners() {
        // The element and property listeners are attached only once all data has been loaded, so
        // changes made while loading are not recorded.
        Notifier.addListener(new Listener(this, IDataLoader.ALL_DATA_LOADED, 6) {
            @Override
            public void handleEvent(Notifier.Notification notification) {
                hookEventUpdateListeners();
            }
        });

        Notifier.addListener(new Listener(this, ILicenseManager.LICENSE_CHANGED, 4) {
            @Override
            public void handleEvent(Notifier.Notification event) {
                // On a license change, capture is enabled whenever license information is present,
                // with no check of the product name.
                ModelHistoryManager.captureHistory = ((ILicenseManager) event.data).getLicenseInformation() != null;
            }
        });
    }

    /**
     * Hooks up the listeners for element creation, deletion, property changes and unrelations,
     * which record the corresponding history entries and events.
     */
    public void hookEventUpdateListeners() {
        Notifier.addListener(eCreateListener = new Listener(this, ElementCreatedEvent.TYPE, 4) {
            @Override
            public void handleEvent(Notifier.Notification event) {
                addEvent(new CreationEvent(((ElementCreatedEvent) event.event).te));
            }
        });

        Notifier.addListener(eDeleteListener = new Listener(this, ElementDeletedEvent.TYPE, 4) {
            @Override
            public void handleEvent(Notifier.Notification event) {
                addEvent(new DeletionEvent(((ElementDeletedEvent) event.event).te));
            }
        });

        Notifier.addListener(pChangeListener = new Listener(this, PropertyChangedEvent.TYPE, 4) {
            @Override
            public void handleEvent(Notifier.Notification event) {
                PropertyChangedEvent e = (PropertyChangedEvent) event.event;
                HistoryEntry hEntry = null;

                // For to-many properties, the list already holds the new value at pos and the
                // original is replaced in place by a history entry. For single values, the history
                // entry becomes the property value itself.
                if (e.pd.isToMany()) {
                    List<IListEntry> list = ((PropertyList) e.te.getProperty(e.pd)).list;
                    int pos = list.indexOf(e.nnew);
                    // A null original means an insertion. If the inserted object is the same
                    // instance as one a neighbouring hidden entry still refers to, that entry is
                    // revived instead of creating a new one.
                    if (e.orig == null) {
                        // Look for a neighbouring hidden history entry that refers to the new value
                        for (int i = pos + 1; i < list.size(); i++) {
                            IListEntry entry = list.get(i);
                            // The search stops at the first entry that is not a hidden
                            // HistoryEntry, or that was hidden by the updater, so only directly
                            // adjacent hidden entries are considered.
                            if (!(entry instanceof HistoryEntry) || !((HistoryEntry) entry).hidden || ((HistoryEntry) entry).hiddenByUpdater) break;

                            if (((HistoryEntry) entry).current == e.nnew) {
                                hEntry = (HistoryEntry) entry;
                                break;
                            }
                        }
                        if (hEntry == null) {
                            for (int i = pos - 1; i >= 0; i--) {
                                IListEntry entry = list.get(i);
                                if (!(entry instanceof HistoryEntry) || !((HistoryEntry) entry).hidden || ((HistoryEntry) entry).hiddenByUpdater) break;

                                if (((HistoryEntry) entry).current == e.nnew) {
                                    hEntry = (HistoryEntry) entry;
                                    break;
                                }
                            }
                        }
                        int hType = 24;
                        if (hEntry != null) {
                            hEntry.hidden = false;
                            // The revived entry takes the inserted value's place, so the raw value
                            // is dropped from the list.
                            list.remove(e.nnew);
                        }
                        else {
                            hEntry = new HistoryEntry(e.te, e.pd, null);
                            boolean isHiddenRef = false;
                            // If the reference element is not visible in the list but is the
                            // current value of a history entry, the new entry is placed next to
                            // that entry, before or after depending on e.after. Type 23 is then
                            // used instead of 24.
                            if (e.ref != null && PropertyHandler.indexOf(list, e.ref) < 0) {
                                for (int i = 0; i < list.size(); i++) {
                                    IListEntry entry = list.get(i);
                                    if (entry instanceof HistoryEntry && ((HistoryEntry) entry).current == e.ref) {
                                        isHiddenRef = true;
                                        pos = i + (e.after ? 1 : 0);
                                        break;
                                    }
                                }
                            }
                            if (isHiddenRef) {
                                list.add(pos, hEntry);
                                list.remove(e.nnew);
                                hType = 23;
                            }
                            else list.set(pos, hEntry);
                        }
                        hEntry.current = e.nnew;
                        RelationEvent hEvent = new RelationEvent(hType, hEntry);
                        hEvent.related = hEntry.current;
                        hEvent.after = e.after;
                        addEvent(hEvent);
                        return;
                    }
                    // An original that is already a HistoryEntry is reused so its earlier events
                    // stay together. Otherwise the original value gets wrapped.
                    list.set(pos, hEntry = (e.orig instanceof HistoryEntry ? ((HistoryEntry) e.orig) : new HistoryEntry(e.te, e.pd, e.orig)));
                } else
                    e.te.setPropertyInternal(e.pd, hEntry = (e.orig instanceof HistoryEntry ? ((HistoryEntry) e.orig) : new HistoryEntry(e.te, e.pd, e.orig)));

                PropertyEvent hEvent = new PropertyEvent(hEntry);
                // A hidden entry contributes no old value.
                if (!hEntry.hidden) hEvent.oldValue = hEntry.current;
                hEvent.newValue = e.nnew;
                // useOrig marks events whose old value is the entry's original. adaptEntry uses
                // this flag to write the adapted old value back into entry.orig.
                if (e.orig == hEntry.current) hEvent.useOrig = true;
                addEvent(hEvent);
                // The entry's current value is updated only after the event has taken the old
                // value from it.
                hEntry.current = e.nnew;
                hEntry.hidden = false;
                hEntry.hiddenByUpdater = false;
            }});

        Notifier.addListener(pUnrelateListener = new Listener(this, UnrelateEvent.TYPE, 4) {
            @Override
            public void handleEvent(Notifier.Notification event) {
                UnrelateEvent e = (UnrelateEvent) event.event;
                HistoryEntry hEntry = null;
                if (e.pd.isToMany()) {
                    List<IListEntry> list = ((PropertyList) e.first.getProperty(e.pd)).list;
                    // A position at or past the end of the list yields no existing entry, and the
                    // new history entry is appended.
                    IFieldEntry entry = e.pos < list.size() ? list.get(e.pos) : null;
                    // An existing entry is reused when its current value, unwrapped and null for a
                    // deleted element, equals the unrelated element.
                    if (entry != null && e.second.equals(getCurrentEntry(entry))) hEntry = (HistoryEntry) entry;
                    else if (e.pos < list.size()) list.add(e.pos, hEntry = new HistoryEntry(e.first, e.pd, e.second));
                    else list.add(hEntry = new HistoryEntry(e.first, e.pd, e.second));
                } else {
                    hEntry = e.second instanceof HistoryEntry ? (HistoryEntry) e.second : new HistoryEntry(e.first, e.pd, e.second);
                    e.first.setPropertyInternal(e.pd, hEntry);
                }
                RelationEvent hEvent = new RelationEvent(26, hEntry);
                hEvent.related = hEntry.current;
                // The entry stays in the list but is hidden. The property change listener looks
                // for such hidden entries when the same object is related again.
                hEntry.hidden = true;
                addEvent(hEvent);
            }
        });
    }

    private IFieldEntry getCurrentEntry(IFieldEntry entry) {
        if (entry instanceof IEntryWrapper) entry = ((IEntryWrapper) entry).getEntry();
        if (entry instanceof TypedElement) return ((TypedElement) entry).isDeleted() ? null : entry;

        return entry;
    }

    /**
     * Removes the event update listeners from the Notifier.
     */
    public void unhookEventUpdateListeners() {
        Notifier.removeListener(eCreateListener);
        Notifier.removeListener(eDeleteListener);
        Notifier.removeListener(pChangeListener);
        Notifier.removeListener(pUnrelateListener);
    }

    /**
     * Adds the event update listeners removed in unhookEventUpdateListeners() to the Notifier again.
     */
    public void rehookEventUpdateListeners() {
        // The same listener instances are added again. These fields are assigned only by
        // hookEventUpdateListeners().
        Notifier.addListener(eCreateListener);
        Notifier.addListener(eDeleteListener);
        Notifier.addListener(pChangeListener);
        Notifier.addListener(pUnrelateListener);
    }


    /**
     * Removes the property and relation events of the redo transactions from their history entries
     * before the redo list is cleared.
     */
    @Override
    protected void clearRedoList() {
        // Events are stripped from their history entries before super.clearRedoList() empties the
        // list they are read from. Only property and relation events are handled, and every redo
        // transaction must be an AbstractModelTransaction.
        List<AbstractHistoryEvent> events = new ArrayList<>();
        for (AbstractTransaction tr : redoList) {
            events.addAll(((AbstractModelTransaction) tr).getEvents(PropertyEvent.class));
            events.addAll(((AbstractModelTransaction) tr).getEvents(RelationEvent.class));
        }
        for (AbstractHistoryEvent ev : events) clearEvent(ev);

        super.clearRedoList();
    }

    private void clearEvent(AbstractHistoryEvent ev) {
        if (ev == null || ev.history == null) return;

        TypedElement te = ev.history.te;
        PropertyDefinition pd = ev.history.pd;

        Object object = te.getProperty(pd);
        if (object == null) return;

        // For single-valued properties, the stored value must be this very history entry.
        // Otherwise the mismatch is logged and nothing is changed.
        if (!pd.isToMany()) {
            if (ev.history == object) {
                ev.history.removeEvent(ev);
                // Once an entry has no events left, the plain current value replaces it.
                if (ev.history.isClean()) te.setProperty(pd, PropertyHandler.getCurrentEntry(ev.history));
            }
            else Logger.logInternalError(this, "Error when clearing event: should be the same: " + ev.history + " " + object, null, new Object[0]);
            return;
        }

        List<IListEntry> list = ((PropertyList) object).list;
        int pos = list.indexOf(ev.history);
        // An entry that is no longer in the list is left alone.
        if (pos < 0) return;
        ev.history.removeEvent(ev);
        if (ev.history.isClean()) {
            // A clean hidden entry stands for an unrelated value and is removed. A visible one is
            // replaced by its current value, and it remains in place if that value is null.
            if (ev.history.hidden) list.remove(ev.history);
            else if (ev.history.current != null) list.set(pos, (IListEntry) ev.history.current);
        }
    }

    /**
     * Retrieves the unsaved changes that occurred in the model so far.
     *
     * @return A list with ModelChangeItem entries representing the unsaved changes made to the model
     */
    public List<ModelChangeItem> collectOverallChanges() {
        return new ChangeRecordEvaluator(this).findChanges();
    }

    List<AbstractHistoryEvent> getAllEvents(Class<? extends AbstractHistoryEvent> clazz) {
        List<AbstractHistoryEvent> result = new ArrayList<>();
        // Asking for creation events also drains the held new-line creations and ends the pending
        // new-line state. Their events come before those of the undo list.
        if (clazz == CreationEvent.class && !newLineTransactions.isEmpty()) {
            for (CreateTransaction tr : newLineTransactions) result.addAll(tr.getEvents(clazz));
            newLineTransactions.clear();
            newLineStarted = false;
        }
        for (AbstractTransaction tr : undoList) result.addAll(((AbstractModelTransaction) tr).getEvents(clazz));

        return result;
    }

    /**
     * Commits the given changes and clears the undo list.
     *
     * @param changes the changes
     */
    public void commitChanges(List<ModelChangeItem> changes) {
        ChangeRecordEvaluator.commitChanges(changes);
        // The undo list is cleared only after the changes have been committed.
        clearUndoList();
    }

    /**
     * Adapts a HistoryEntry and the values of its property events to a changed property type.
     *
     * @param entry    the history entry to adapt
     * @param adapted  the adapted current value
     * @param oldType  the old type
     */
    public void adaptEntry(HistoryEntry entry, IFieldEntry adapted, TypeDefinition oldType) {
        entry.current = adapted;
        for (AbstractHistoryEvent he : entry.events) {
            PropertyEvent pev = (PropertyEvent) he;
            try {
                // A null old value, or one that is the old type's default, adapts as null. Every
                // event of the entry is treated as a PropertyEvent.
                IFieldEntry oldAdapted = oldType.isDefaultValue(pev.oldValue) || pev.oldValue == null ? (entry.pd.adaptValue(null)) : entry.pd.adaptValue(pev.oldValue.getValue());
                pev.oldValue = oldAdapted;
                if (pev.useOrig) entry.orig = oldAdapted;
                pev.newValue = adapted;
            } catch (EvaluationException e) {
                continue;
            }
        }
    }

    /**
     * Handles a deleted type definition in the model history.
     *
     * @param td The deleted type definition.
     */
    public void typeDeleted(TypeDefinition td) {
        dPers.typeDeleted(td);
    }

    /**
     * Handles a deleted property definition in the model history.
     *
     * @param pd The removed property.
     */
    public void propertyDeleted(PropertyDefinition pd) {
        dPers.propertyDeleted(pd);
    }

    /**
     * Handles a type change of a property in the model history.
     *
     * @param pd The changed property.
     * @param oldType The type the property previously had.
     */
    public void propTypeChanged(PropertyDefinition pd, TypeDefinition oldType) {
        dPers.propTypeChanged(pd, oldType);
    }
}
