/*
 * Tests the model history manager against element creation and deletion. Each test builds a
 * metamodel with one user type T1, then creates a kernel manager and a history manager and hooks
 * the history listeners. It then opens a create or delete transaction and changes elements through
 * the type manager. Finally it checks the recorded events, undo labels, undo and redo lists, and
 * the collected overall changes. The undo service is started before each test, and listeners and
 * undo managers are cleared after it. The td1 field carries the type from initializeMetamodel into
 * each test body.
 */
package de.evbenia.model.history.process;

import de.evbenia.core.notification.Notifier;
import de.evbenia.core.undo.AbstractTransaction;
import de.evbenia.core.undo.UndoService;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.persistence.ModelChangeItem;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.TypeManager;
import de.evbenia.model.history.entities.events.AbstractHistoryEvent;
import de.evbenia.model.history.entities.events.CreationEvent;
import de.evbenia.model.history.entities.events.DeletionEvent;
import de.evbenia.model.history.entities.transactions.AbstractModelTransaction;
import de.evbenia.model.history.entities.transactions.CreateTransaction;
import de.evbenia.model.history.entities.transactions.DeleteTransaction;
import de.evbenia.model.metamodel.entities.MetaModel;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.MetaModelManager;

import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * These tests check that the history manager collects the basic change-events properly.
 * 
 */
public class TestElementHistory {

    @Before
    public void startUp() {
        // Any exception from starting the service is swallowed, so setup itself never fails a
        // test.
        try {
            // start the Undo service
            new UndoService().start();
        } catch (Exception e) {
            // nothing to be done
        }
    }

    /**
     * Runs after every test so that listeners hooked by one test's history manager and the undo
     * managers held by the service do not remain for the next test.
     */
    @After
    public void tearDown() {
        // remove any registered listeners again
        Notifier.removeAllListeners();
        // reset the undo manager list
        UndoService.getDefault().undoMgrs.clear();
    }

    /**
     * Set by initializeMetamodel, so each test must call that before asking the kernel manager for
     * a type manager.
     */
    private TypeDefinition td1;

    @Test
    public void testElementCreation() {
        // Registers T1 first so that td1 is set before getTypeManager(td1) is called below.
        initializeMetamodel();

        ModelKernelManager mgr = new ModelKernelManager();
        ModelHistoryManager hist = new ModelHistoryManager();

        // start listening to changes
        hist.hookEventUpdateListeners();

        // The transaction is opened before the element exists, and ctr.te is assigned only after
        // newElement returns.
        CreateTransaction ctr = hist.startCreateTransaction(false);

        TypeManager tm = mgr.getTypeManager(td1);
        TypedElement te1 = tm.newElement();
        ctr.te = te1;

        AbstractModelTransaction tr = (AbstractModelTransaction) hist.getCurrentTransaction();
        // Exactly one CreationEvent is expected, so the single newElement call must be captured
        // once by the open transaction.
        List<AbstractHistoryEvent> list = tr.getEvents(CreationEvent.class);

        Assert.assertEquals(1, list.size());
        CreationEvent event = (CreationEvent) list.get(0);
        Assert.assertEquals(te1, event.te);

        String[] labels = hist.getUndoListLabels();
        Assert.assertEquals(1, labels.length);
        // The label embeds the element as T1(0), the form the first element of T1 takes in these
        // expectations.
        Assert.assertEquals("TableChangeEvent.createElement.Text(T1(0))", labels[0]);

        List<ModelChangeItem> changes = hist.collectOverallChanges();

        // The collected changes hold one item whose string form is "create T1(0)".
        Assert.assertEquals(1, changes.size());
        Assert.assertEquals("create T1(0)", changes.get(0).toString());
    }

    @Test
    public void testElementCreationUndo() {
        initializeMetamodel();

        ModelKernelManager mgr = new ModelKernelManager();
        ModelHistoryManager hist = new ModelHistoryManager();

        // start listening to changes
        hist.hookEventUpdateListeners();

        // Unlike testElementCreation, te is never assigned on this transaction, yet undo still
        // removes the element.
        hist.startCreateTransaction(false);

        TypeManager tm = mgr.getTypeManager(td1);
        tm.newElement();
        TypedElement[] elements = tm.getElements();
        Assert.assertEquals(1, elements.length);

        AbstractTransaction tr = hist.getCurrentTransaction();
        // undo(1) reverts one transaction, leaving the undo list empty and putting that same
        // transaction object, compared by identity, at the head of the redo list.
        hist.undo(1);

        Assert.assertFalse(hist.hasUndoTransactions());
        Assert.assertTrue(tr == hist.getRedoList().get(0));

        elements = tm.getElements();
        // Undoing the creation removes the element from the type manager again.
        Assert.assertEquals(0, elements.length);

        List<ModelChangeItem> changes = hist.collectOverallChanges();
        // =0 as the transaction is undone
        Assert.assertEquals(0, changes.size());
    }

    @Test
    public void testElementCreationUndoRedo() {
        initializeMetamodel();

        ModelKernelManager mgr = new ModelKernelManager();
        ModelHistoryManager hist = new ModelHistoryManager();

        // start listening to changes
        hist.hookEventUpdateListeners();

        hist.startCreateTransaction(false);

        TypeManager tm = mgr.getTypeManager(td1);
        tm.newElement();
        AbstractTransaction tr = hist.getCurrentTransaction();

        hist.undo(1);
        // After undo and redo, the redo list is empty and the same transaction is current again,
        // so its creation shows up in the overall changes.
        hist.redo(1);

        Assert.assertFalse(hist.hasRedoTransactions());
        Assert.assertTrue(tr == hist.getCurrentTransaction());

        List<ModelChangeItem> changes = hist.collectOverallChanges();

        Assert.assertEquals(1, changes.size());
        Assert.assertEquals("create T1(0)", changes.get(0).toString());
    }

    @Test
    public void testElementDeletion() {
        initializeMetamodel();

        ModelKernelManager mgr = new ModelKernelManager();
        TypeManager tm = mgr.getTypeManager(td1);

        // The element is created before the history manager exists and before listeners are
        // hooked, so its creation is not recorded, as the zero CreationEvent count below confirms.
        TypedElement te1 = tm.newElement();

        ModelHistoryManager hist = new ModelHistoryManager();

        // start listening to changes
        hist.hookEventUpdateListeners();

        DeleteTransaction dtr = hist.startDeleteTransaction();

        AbstractModelTransaction tr = (AbstractModelTransaction) hist.getCurrentTransaction();
        List<AbstractHistoryEvent> list = tr.getEvents(CreationEvent.class);
        // no creation event as no change has been done yet
        Assert.assertEquals(0, list.size());

        // Deleting while the delete transaction is open is what records the DeletionEvent.
        te1.delete();

        dtr.te = te1;

        list = tr.getEvents(DeletionEvent.class);

        // There is no size check here, so get(0) throws if no DeletionEvent was recorded.
        DeletionEvent event = (DeletionEvent) list.get(0);
        Assert.assertEquals(te1, event.te);

        String[] labels = hist.getUndoListLabels();
        Assert.assertEquals(1, labels.length);
        Assert.assertEquals("TableChangeEvent.deleteElement.Text(T1(0))", labels[0]);

        List<ModelChangeItem> changes = hist.collectOverallChanges();
        Assert.assertEquals(1, changes.size());
        // The deletion is reported as "delete T1(0)", matching the creation form with a different
        // verb.
        Assert.assertEquals("delete T1(0)", changes.get(0).toString());
    }

    @Test
    public void testElementDeletionUndo() {
        initializeMetamodel();

        ModelKernelManager mgr = new ModelKernelManager();
        TypeManager tm = mgr.getTypeManager(td1);

        TypedElement te1 = tm.newElement();

        ModelHistoryManager hist = new ModelHistoryManager();

        // start listening to changes
        hist.hookEventUpdateListeners();

        hist.startDeleteTransaction();
        // After the delete, the type manager reports no elements for T1.
        te1.delete();

        TypedElement[] elements = tm.getElements();
        Assert.assertEquals(0, elements.length);

        AbstractTransaction tr = hist.getCurrentTransaction();
        hist.undo(1);

        Assert.assertFalse(hist.hasUndoTransactions());
        Assert.assertTrue(tr == hist.getRedoList().get(0));

        elements = tm.getElements();
        // Undoing the deletion restores the element, bringing the count back from zero to one.
        Assert.assertEquals(1, elements.length);

        List<ModelChangeItem> changes = hist.collectOverallChanges();
        // =0 as the transaction is undone
        Assert.assertEquals(0, changes.size());
    }

    @Test
    public void testElementDeletionUndoRedo() {
        initializeMetamodel();

        ModelKernelManager mgr = new ModelKernelManager();
        TypeManager tm = mgr.getTypeManager(td1);

        TypedElement te1 = tm.newElement();

        ModelHistoryManager hist = new ModelHistoryManager();

        // start listening to changes
        hist.hookEventUpdateListeners();

        hist.startDeleteTransaction();
        te1.delete();
        AbstractTransaction tr = hist.getCurrentTransaction();

        hist.undo(1);
        // Redo reapplies the deletion, so the overall changes again contain exactly the one delete
        // item.
        hist.redo(1);

        Assert.assertFalse(hist.hasRedoTransactions());
        Assert.assertTrue(tr == hist.getCurrentTransaction());

        List<ModelChangeItem> changes = hist.collectOverallChanges();

        Assert.assertEquals(1, changes.size());
        Assert.assertEquals("delete T1(0)", changes.get(0).toString());
    }

    /**
     * Each call builds a fresh MetaModelManager and overwrites td1 with a new type named T1, the
     * name that appears in every expected label and change string.
     */
    private void initializeMetamodel() {
        MetaModelManager mmm = new MetaModelManager();
        MetaModel mm = mmm.getMetaModel();

        td1 = new TypeDefinition();
        td1.setName("T1"); //$NON-NLS-1$
        mm.addType(td1);
    }
}
