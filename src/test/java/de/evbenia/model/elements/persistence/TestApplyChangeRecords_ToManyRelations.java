package de.evbenia.model.elements.persistence;

import de.evbenia.core.notification.Notifier;
import de.evbenia.core.undo.UndoService;
import de.evbenia.environment.Environment;
import de.evbenia.environment.IApplicationComponent;
import de.evbenia.environment.TestEnvironment;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.IListEntry;
import de.evbenia.model.elements.entities.PropertyList;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.elements.process.TypeManager;
import de.evbenia.model.evaluation.process.ElementEditingManager;
import de.evbenia.model.history.entities.HistoryEntry;
import de.evbenia.model.history.process.ChangeRecordUpdater;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.entities.MetaModel;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.variables.process.VariablesManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Tests how ChangeRecordUpdater applies change items to a to-many relation (and, in the last test,
 * a to-one relation). Each test checks three things: the resulting list content, which type
 * managers become dirty, and that the history manager's local changes and entries (hidden
 * originals, added copies) survive. The updater's own edits are never reported by
 * collectOverallChanges.
 */
public class TestApplyChangeRecords_ToManyRelations {

    private MetaModel mm;
    private TypeDefinition td1;
    private TypeDefinition td2;
    private PropertyDefinition pd12;
    private PropertyDefinition pd21;    


    @Before
    public void startUp() {
        // Any exception from starting the undo service is swallowed, so this setup step never
        // fails a test; the undo and redo calls below run against whatever service is active.
        try { new UndoService().start(); } catch ( Exception e ) {;}
    }

    
    @After
    public void tearDown() {
        // hookEventUpdateListeners registers listeners again in every test, and Notifier is
        // reached statically. Removing them here keeps one test's history manager from receiving
        // events raised in the next test.
        Notifier.removeAllListeners();
    }

    
    /**
     * Test adding a new list element into an empty list.
     */
    @Test
    public void testAddElementIntoEmptyList() throws Exception {
        Environment env = TestEnvironment.getInstance();
        initializeEnvironment(env);
        createMetaModel(env);
        // Components are looked up by the names registered in initializeEnvironment; a null here
        // means that registration did not happen.
        ModelKernelManager kmgr = (ModelKernelManager)env.getComponent("KernelManager");
        
        // load a test element of type 1 and a test element of type 2
        TypeManager tm1 = kmgr.getTypeManager(td1);
        TypedElement te1 = tm1.loadElement(1);
        TypeManager tm2 = kmgr.getTypeManager(td2);
        TypedElement te2 = tm2.loadElement(2);
        
        PropertyList pl = (PropertyList)te1.getProperty(pd12);
        // This is the live backing list of te1.pd12, not a snapshot. The tests fill it directly
        // and read the updater's effect from it, so it must stay the same object throughout.
        List<IListEntry> list = pl.list;
        
        // configure for history manager to register changes
        ModelHistoryManager hist = (ModelHistoryManager)env.getComponent("HistoryManager");
        // Hooked only after the list is set up, so nothing done so far counts as a local change;
        // the final assertion relies on the updater's edit not being recorded either.
        hist.hookEventUpdateListeners();

        // create a change record where te2 is added to the to-many list of te1
        ModelChangeItem item = new ModelChangeItem(mm);
        // Every insert and move record in this class uses change type 14. tdNo, teNo and pdNo name
        // the owner element and its property, and relNo names the related element by the number it
        // was loaded with.
        item.changeType = 14;
        item.tdNo = td1.id;
        item.teNo = 1;
        item.pdNo = pd12.id;
        item.relNo = 2;
        // No refNo is set, so there is no anchor element; on an empty list the record is expected
        // to leave te2 as the only entry, at index 0.
        item.after = true;
        
        ChangeRecordUpdater updater = new ChangeRecordUpdater(kmgr);
        updater.applyChangeItem(item);        

        // check that the element was added to the relation
        Assert.assertEquals(1, list.size());
        Assert.assertEquals(te2, list.get(0));
        
        // check whether the elements are marked as dirty
        Assert.assertTrue(tm1.isDirty());
        // Only the owner's type manager turns dirty. The record touches te1's list but not te2's
        // reverse property pd21, so tm2 stays clean.
        Assert.assertFalse(tm2.isDirty());
                
        // assert that history manager did not register a change
        Assert.assertEquals(0, hist.collectOverallChanges().size());
    }
    
    
    /**
     * Test inserting a new list element before an existing one in a to-many list.
     */
    @Test
    public void testInsertElementBeforeRef() throws Exception {
        Environment env = TestEnvironment.getInstance();
        initializeEnvironment(env);
        createMetaModel(env);
        ModelKernelManager kmgr = (ModelKernelManager)env.getComponent("KernelManager");
        
        // load test elements of type 1 and 2
        TypeManager tm1 = kmgr.getTypeManager(td1);
        TypedElement te1 = tm1.loadElement(1);
        TypeManager tm2 = kmgr.getTypeManager(td2);
        TypedElement te2 = tm2.loadElement(2);
        TypedElement te3 = tm2.loadElement(3);
        TypedElement te4 = tm2.loadElement(4);

        // fill the list directly
        PropertyList pl = (PropertyList)te1.getProperty(pd12);
        List<IListEntry> list = pl.list;
        list.add(te2);
        list.add(te4);
        
        // configure for history manager to register changes
        ModelHistoryManager hist = (ModelHistoryManager)env.getComponent("HistoryManager");
        hist.hookEventUpdateListeners();

        // create a change record where te3 is inserted before te4 in the to-many list of te1
        ModelChangeItem item = new ModelChangeItem(mm);
        item.changeType = 14;
        item.tdNo = td1.id;
        item.teNo = 1;
        item.pdNo = pd12.id;
        // The anchor is te4 with after = false, so te3 must land between te2 and te4: [te2, te3,
        // te4].
        item.relNo = 3;
        item.refNo = 4;
        item.after = false;
        
        ChangeRecordUpdater updater = new ChangeRecordUpdater(kmgr);
        updater.applyChangeItem(item);        

        // check that the element was added to the relation
        Assert.assertEquals(3, list.size());
        Assert.assertEquals(te2, list.get(0));
        Assert.assertEquals(te3, list.get(1));
        Assert.assertEquals(te4, list.get(2));
        
        // check whether the elements are marked as dirty
        Assert.assertTrue(tm1.isDirty());
        Assert.assertFalse(tm2.isDirty());
                
        // assert that history manager did not register a change
        Assert.assertEquals(0, hist.collectOverallChanges().size());
    }
    
    
    /**
     * Test inserting a new list element after an existing one in a to-many list.
     */
    @Test
    public void testInsertElementAfterRef() throws Exception {
        Environment env = TestEnvironment.getInstance();
        initializeEnvironment(env);
        createMetaModel(env);
        ModelKernelManager kmgr = (ModelKernelManager)env.getComponent("KernelManager");
        
        // load test elements of type 1 and 2
        TypeManager tm1 = kmgr.getTypeManager(td1);
        TypedElement te1 = tm1.loadElement(1);
        TypeManager tm2 = kmgr.getTypeManager(td2);
        TypedElement te2 = tm2.loadElement(2);
        TypedElement te3 = tm2.loadElement(3);
        TypedElement te4 = tm2.loadElement(4);

        // fill the list directly
        PropertyList pl = (PropertyList)te1.getProperty(pd12);
        List<IListEntry> list = pl.list;
        list.add(te2);
        list.add(te4);
        
        // configure for history manager to register changes
        ModelHistoryManager hist = (ModelHistoryManager)env.getComponent("HistoryManager");
        hist.hookEventUpdateListeners();

        // create a change record where te3 is inserted after te2 in the to-many list of te1
        ModelChangeItem item = new ModelChangeItem(mm);
        item.changeType = 14;
        item.tdNo = td1.id;
        item.teNo = 1;
        item.pdNo = pd12.id;
        item.relNo = 3;
        // Same target order as the before-case, reached from the other side: after te2 instead of
        // before te4.
        item.refNo = 2;
        item.after = true;
        
        ChangeRecordUpdater updater = new ChangeRecordUpdater(kmgr);
        updater.applyChangeItem(item);        

        // check that the element was added to the relation
        Assert.assertEquals(3, list.size());
        Assert.assertEquals(te2, list.get(0));
        Assert.assertEquals(te3, list.get(1));
        Assert.assertEquals(te4, list.get(2));
        
        // check whether the elements are marked as dirty
        Assert.assertTrue(tm1.isDirty());
        Assert.assertFalse(tm2.isDirty());
                
        // assert that history manager did not register a change
        Assert.assertEquals(0, hist.collectOverallChanges().size());
    }
    
    
    /**
     * Test inserting a new list element with a referenced element that has been removed.
     */
    @Test
    public void testInsertElementWithRemovedReference() throws Exception {
        Environment env = TestEnvironment.getInstance();
        initializeEnvironment(env);
        createMetaModel(env);
        ModelKernelManager kmgr = (ModelKernelManager)env.getComponent("KernelManager");
        
        // load test elements of type 1 and 2
        TypeManager tm1 = kmgr.getTypeManager(td1);
        TypedElement te1 = tm1.loadElement(1);
        TypeManager tm2 = kmgr.getTypeManager(td2);
        TypedElement te2 = tm2.loadElement(2);
        TypedElement te3 = tm2.loadElement(3);
        TypedElement te4 = tm2.loadElement(4);
        TypedElement te5 = tm2.loadElement(5);

        // fill the list directly
        PropertyList pl = (PropertyList)te1.getProperty(pd12);
        List<IListEntry> list = pl.list;
        list.add(te2);
        list.add(te3);
        list.add(te4);
        
        // configure for history manager to register changes
        ModelHistoryManager hist = (ModelHistoryManager)env.getComponent("HistoryManager");
        hist.hookEventUpdateListeners();
        
        // start a relate transaction since additional commands will be executed within the
        // transaction
        hist.startRelateTransaction();
        
        // remove element te3 from list
        PropertyHandler.unrelate(te1, pd12, te3);

        // expect a change to be reported by the history manager
        Assert.assertEquals(1, hist.collectOverallChanges().size());
        Assert.assertEquals(3, list.size());
        Assert.assertEquals(te2, list.get(0));
        Assert.assertTrue(list.get(1) instanceof HistoryEntry);
        // toString of a HistoryEntry is the form these tests use to read its flags (hidden, has an
        // original, was added).
        Assert.assertEquals("T2(3) (is hidden, has an original)", list.get(1).toString());
        Assert.assertEquals(te4, list.get(2));

        // create a change record where te5 is inserted after te3 in the to-many list of te1
        ModelChangeItem item = new ModelChangeItem(mm);
        item.changeType = 14;
        item.tdNo = td1.id;
        item.teNo = 1;
        item.pdNo = pd12.id;
        item.relNo = 5;
        // The anchor te3 is present only as the hidden entry at index 1. The record still uses
        // that position, so te5 goes to index 2, between the hidden entry and te4, and nothing is
        // appended at the end.
        item.refNo = 3;
        item.after = true;
        
        ChangeRecordUpdater updater = new ChangeRecordUpdater(kmgr);
        updater.applyChangeItem(item);        

        // check that the element was added to the relation
        Assert.assertEquals(4, list.size());
        Assert.assertEquals(te2, list.get(0));
        Assert.assertTrue(list.get(1) instanceof HistoryEntry);
        Assert.assertEquals("T2(3) (is hidden, has an original)", list.get(1).toString());
        Assert.assertEquals(te5, list.get(2));        
        Assert.assertEquals(te4, list.get(3));
        
        // check whether the elements are marked as dirty
        Assert.assertTrue(tm1.isDirty());
        Assert.assertFalse(tm2.isDirty());
                
        // history manager still reports only the earlier change
        Assert.assertEquals(1, hist.collectOverallChanges().size());
    }
    
    
    /**
     * Test inserting a new list element with a referenced element that has been
     * moved elsewhere in the pd12 list.
     */
    @Test
    public void testInsertElementWithMovedReference() throws Exception {
        Environment env = TestEnvironment.getInstance();
        initializeEnvironment(env);
        createMetaModel(env);
        ModelKernelManager kmgr = (ModelKernelManager)env.getComponent("KernelManager");
        
        // load test elements of type 1 and 2
        TypeManager tm1 = kmgr.getTypeManager(td1);
        TypedElement te1 = tm1.loadElement(1);
        TypeManager tm2 = kmgr.getTypeManager(td2);
        TypedElement te2 = tm2.loadElement(2);
        TypedElement te3 = tm2.loadElement(3);
        TypedElement te4 = tm2.loadElement(4);
        TypedElement te5 = tm2.loadElement(5);

        // fill the list directly
        PropertyList pl = (PropertyList)te1.getProperty(pd12);
        List<IListEntry> list = pl.list;
        list.add(te2);
        list.add(te3);
        list.add(te4);
        
        // configure for history manager to register changes
        ModelHistoryManager hist = (ModelHistoryManager)env.getComponent("HistoryManager");
        hist.hookEventUpdateListeners();
        
        // start a relate transaction since additional commands will be executed within the
        // transaction
        hist.startRelateTransaction();
        
        // move element te3 after te4
        PropertyHandler.relate(te1, pd12, te3, te4, true);

        // expect changes to be reported by the history manager
        Assert.assertEquals(2, hist.collectOverallChanges().size());
        Assert.assertEquals(4, list.size());
        Assert.assertEquals(te2, list.get(0));
        Assert.assertTrue(list.get(1) instanceof HistoryEntry);
        Assert.assertEquals("T2(3) (is hidden, has an original)", list.get(1).toString());
        Assert.assertEquals(te4, list.get(2));
        Assert.assertTrue(list.get(3) instanceof HistoryEntry);
        Assert.assertEquals("T2(3) (was added)", list.get(3).toString());
        
        // create a change record where te5 is inserted after te3 in the to-many list of te1
        ModelChangeItem item = new ModelChangeItem(mm);
        item.changeType = 14;
        item.tdNo = td1.id;
        item.teNo = 1;
        item.pdNo = pd12.id;
        item.relNo = 5;
        // refNo 3 matches two entries now. The expected result shows the updater anchors on the
        // hidden original at index 1, not on the added copy at the end.
        item.refNo = 3;
        item.after = true;
        
        ChangeRecordUpdater updater = new ChangeRecordUpdater(kmgr);
        updater.applyChangeItem(item);        

        // check that the element was added to the relation after the original position of te3
        Assert.assertEquals(5, list.size());
        Assert.assertEquals(te2, list.get(0));
        Assert.assertTrue(list.get(1) instanceof HistoryEntry);
        Assert.assertEquals("T2(3) (is hidden, has an original)", list.get(1).toString());
        Assert.assertEquals(te5, list.get(2));        
        Assert.assertEquals(te4, list.get(3));
        Assert.assertTrue(list.get(4) instanceof HistoryEntry);
        Assert.assertEquals("T2(3) (was added)", list.get(4).toString());
        
        // check whether the elements are marked as dirty
        Assert.assertTrue(tm1.isDirty());
        Assert.assertFalse(tm2.isDirty());
                
        // expect no new operations on top of that we have already
        Assert.assertEquals(2, hist.collectOverallChanges().size());
    }
    
    
    /**
     * Test moving an existing list element after another one in a to-many list.
     */
    @Test
    public void testMoveElementAfterRef() throws Exception {
        Environment env = TestEnvironment.getInstance();
        initializeEnvironment(env);
        createMetaModel(env);
        ModelKernelManager kmgr = (ModelKernelManager)env.getComponent("KernelManager");
        
        // load test elements of type 1 and 2
        TypeManager tm1 = kmgr.getTypeManager(td1);
        TypedElement te1 = tm1.loadElement(1);
        TypeManager tm2 = kmgr.getTypeManager(td2);
        TypedElement te2 = tm2.loadElement(2);
        TypedElement te3 = tm2.loadElement(3);
        TypedElement te4 = tm2.loadElement(4);

        // fill the list directly
        PropertyList pl = (PropertyList)te1.getProperty(pd12);
        List<IListEntry> list = pl.list;
        list.add(te2);
        list.add(te3);
        list.add(te4);
        
        // configure for history manager to register changes
        ModelHistoryManager hist = (ModelHistoryManager)env.getComponent("HistoryManager");
        hist.hookEventUpdateListeners();

        // create a change record where te3 is moved after te4 in the to-many list of te1
        ModelChangeItem item = new ModelChangeItem(mm);
        item.changeType = 14;
        item.tdNo = td1.id;
        item.teNo = 1;
        item.pdNo = pd12.id;
        item.relNo = 3;
        item.refNo = 4;
        // With no transaction and no history entries the move is plain: te3 leaves index 1 and
        // ends up after te4, and the list size stays 3.
        item.after = true;
        
        ChangeRecordUpdater updater = new ChangeRecordUpdater(kmgr);
        updater.applyChangeItem(item);        

        // check that the element was moved within the relation
        Assert.assertEquals(3, list.size());
        Assert.assertEquals(te2, list.get(0));
        Assert.assertEquals(te4, list.get(1));
        Assert.assertEquals(te3, list.get(2));
        
        // check whether the elements are marked as dirty
        Assert.assertTrue(tm1.isDirty());
        Assert.assertFalse(tm2.isDirty());
                
        // assert that history manager did not register a change
        Assert.assertEquals(0, hist.collectOverallChanges().size());
    }
    
    
    /**
     * Test moving an existing list element while the history manager
     * has already moved it to another position.
     */
    @Test
    public void testMoveElementWithHistoryMoved() throws Exception {
        Environment env = TestEnvironment.getInstance();
        initializeEnvironment(env);
        createMetaModel(env);
        ModelKernelManager kmgr = (ModelKernelManager)env.getComponent("KernelManager");
        
        // load test elements of type 1 and 2
        TypeManager tm1 = kmgr.getTypeManager(td1);
        TypedElement te1 = tm1.loadElement(1);
        TypeManager tm2 = kmgr.getTypeManager(td2);
        TypedElement te2 = tm2.loadElement(2);
        TypedElement te3 = tm2.loadElement(3);
        TypedElement te4 = tm2.loadElement(4);

        // fill the list directly
        PropertyList pl = (PropertyList)te1.getProperty(pd12);
        List<IListEntry> list = pl.list;
        list.add(te2);
        list.add(te3);
        list.add(te4);
        
        // set the reverse property directly (not transactional and event listeners are not yet hooked up)
        te3.setPropertyInternal(pd21, te1);
        
        // configure for history manager to register changes
        ModelHistoryManager hist = (ModelHistoryManager)env.getComponent("HistoryManager");
        hist.hookEventUpdateListeners();
        hist.startRelateTransaction();
        
        // move te3 after te4 in the to-many list of te1
        PropertyHandler.relate(te1, pd12, te3, te4, true);
        List<ModelChangeItem> changes = hist.collectOverallChanges();
        Assert.assertEquals(1, changes.size());

        String cs = "insert T1(1).pd12: T2(3) after T2(4)";
        Assert.assertEquals(cs, changes.get(0).toString());
        Assert.assertEquals(4, list.size());
        Assert.assertEquals(te2, list.get(0));
        Assert.assertTrue(list.get(1) instanceof HistoryEntry);
        Assert.assertEquals("T2(3) (is hidden, has an original)", list.get(1).toString());
        Assert.assertEquals(te4, list.get(2));
        Assert.assertTrue(list.get(3) instanceof HistoryEntry);
        Assert.assertEquals("T2(3) (was added)", list.get(3).toString());

        // create a change record where te3 is moved before te2 in the to-many list of te1
        ModelChangeItem item = new ModelChangeItem(mm);
        item.changeType = 14;
        item.tdNo = td1.id;
        item.teNo = 1;
        item.pdNo = pd12.id;
        item.relNo = 3;
        item.refNo = 2;
        // The record moves te3 before te2. The expected result shows it is applied to the hidden
        // original (index 1 to 0), while the locally added copy stays at the end.
        item.after = false;
        
        ChangeRecordUpdater updater = new ChangeRecordUpdater(kmgr);
        updater.applyChangeItem(item);        

        // check that the hidden original entry was moved
        Assert.assertEquals(4, list.size());
        Assert.assertTrue(list.get(0) instanceof HistoryEntry);
        Assert.assertEquals("T2(3) (is hidden, has an original)", list.get(0).toString());
        Assert.assertEquals(te2, list.get(1));
        Assert.assertEquals(te4, list.get(2));
        Assert.assertTrue(list.get(3) instanceof HistoryEntry);
        Assert.assertEquals("T2(3) (was added)", list.get(3).toString());
        // no change on reverse expected
        Assert.assertEquals(te1, te3.getProperty(pd21));
        
        // check whether the elements are marked as dirty
        Assert.assertTrue(tm1.isDirty());
        Assert.assertFalse(tm2.isDirty());
                
        // assert that history manager still registers the move
        changes = hist.collectOverallChanges();
        Assert.assertEquals(1, changes.size());
        cs = "insert T1(1).pd12: T2(3) after T2(4)";
        // The local move's record still names te4 as anchor; the updater does not rewrite pending
        // local changes.
        Assert.assertEquals(cs, changes.get(0).toString());
        
        // undo the move
        hist.undo(1);
        Assert.assertFalse(hist.hasUndoTransactions());
        
        // expect the original entry to be visible again and the added one hidden
        Assert.assertEquals(4, list.size());
        Assert.assertTrue(list.get(0) instanceof HistoryEntry);
        Assert.assertEquals("T2(3) (has an original)", list.get(0).toString());
        Assert.assertEquals(te2, list.get(1));
        Assert.assertEquals(te4, list.get(2));
        Assert.assertTrue(list.get(3) instanceof HistoryEntry);
        Assert.assertEquals("T2(3) (is hidden, was added)", list.get(3).toString());
        
        changes = hist.collectOverallChanges();
        Assert.assertEquals(0, changes.size());
        // Committing even an empty change list resolves the history entries. Hidden ones are
        // dropped and the visible original becomes the plain element, so te3 ends first as the
        // record asked.
        hist.commitChanges(changes);
        
        // now the history entries have been resolved
        Assert.assertEquals(3, list.size());
        Assert.assertEquals(te3, list.get(0));
        Assert.assertEquals(te2, list.get(1));
        Assert.assertEquals(te4, list.get(2));
        Assert.assertEquals(te1, te3.getProperty(pd21));
    }
    
    
    /**
     * Test moving a list element that has been removed in the current transaction.
     */
    @Test
    public void testMoveElementWhileRemoved() throws Exception {
        Environment env = TestEnvironment.getInstance();
        initializeEnvironment(env);
        createMetaModel(env);
        ModelKernelManager kmgr = (ModelKernelManager)env.getComponent("KernelManager");
        
        // load test elements of type 1 and 2
        TypeManager tm1 = kmgr.getTypeManager(td1);
        TypedElement te1 = tm1.loadElement(1);
        TypeManager tm2 = kmgr.getTypeManager(td2);
        TypedElement te2 = tm2.loadElement(2);
        TypedElement te3 = tm2.loadElement(3);
        TypedElement te4 = tm2.loadElement(4);

        // fill the list directly
        PropertyList pl = (PropertyList)te1.getProperty(pd12);
        List<IListEntry> list = pl.list;
        list.add(te2);
        list.add(te3);
        list.add(te4);
        
        // configure for history manager to register changes
        ModelHistoryManager hist = (ModelHistoryManager)env.getComponent("HistoryManager");
        hist.hookEventUpdateListeners();
        hist.startCutTransaction();
        
        // remove the element
        PropertyHandler.unrelate(te1, pd12, te3);
        List<ModelChangeItem> changes = hist.collectOverallChanges();
        Assert.assertEquals(1, changes.size());
        
        // expect a reported change and verify (inspect) elements
        Assert.assertEquals("cut    T1(1).pd12: T2(3)", changes.get(0).toString());
        Assert.assertEquals(3, list.size());
        Assert.assertEquals(te2, list.get(0));
        Assert.assertTrue(list.get(1) instanceof HistoryEntry);
        Assert.assertEquals("T2(3) (is hidden, has an original)", list.get(1).toString());
        Assert.assertEquals(te4, list.get(2));

        // create a change record where te3 is moved after te4 in the to-many list of te1
        ModelChangeItem item = new ModelChangeItem(mm);
        item.changeType = 14;
        item.tdNo = td1.id;
        item.teNo = 1;
        item.pdNo = pd12.id;
        item.relNo = 3;
        item.refNo = 4;
        // Unlike testMoveElementWithHistoryMoved, te3 exists here only as the hidden entry of a
        // cut and has no added copy. The expected list after applying the record is unchanged, yet
        // tm1 still turns dirty.
        item.after = true;
        
        ChangeRecordUpdater updater = new ChangeRecordUpdater(kmgr);
        updater.applyChangeItem(item);        

        // check that the removed element stays hidden
        Assert.assertEquals(3, list.size());
        Assert.assertEquals(te2, list.get(0));
        Assert.assertTrue(list.get(1) instanceof HistoryEntry);
        Assert.assertEquals("T2(3) (is hidden, has an original)", list.get(1).toString());
        Assert.assertEquals(te4, list.get(2));
        
        // check whether the elements are marked as dirty
        Assert.assertTrue(tm1.isDirty());
        Assert.assertFalse(tm2.isDirty());
         
        // assert that history manager still registers the removal
        changes = hist.collectOverallChanges();
        Assert.assertEquals(1, changes.size());
        
        // commit the changes
        hist.commitChanges(changes);
        // now the element has been removed from the list
        Assert.assertEquals(2, list.size());
        Assert.assertEquals(te2, list.get(0));
        Assert.assertEquals(te4, list.get(1));
    }
    
    
    /**
     * Test removing an element through a change record.
     */
    @Test
    public void testRemoveElement() throws Exception {
        Environment env = TestEnvironment.getInstance();
        initializeEnvironment(env);
        createMetaModel(env);
        ModelKernelManager kmgr = (ModelKernelManager)env.getComponent("KernelManager");
        
        // load test elements of type 1 and 2
        TypeManager tm1 = kmgr.getTypeManager(td1);
        TypedElement te1 = tm1.loadElement(1);
        TypeManager tm2 = kmgr.getTypeManager(td2);
        TypedElement te2 = tm2.loadElement(2);
        TypedElement te3 = tm2.loadElement(3);
        TypedElement te4 = tm2.loadElement(4);

        // fill the list directly
        PropertyList pl = (PropertyList)te1.getProperty(pd12);
        List<IListEntry> list = pl.list;
        list.add(te2);
        list.add(te3);
        list.add(te4);
        
        // configure for history manager to register changes
        ModelHistoryManager hist = (ModelHistoryManager)env.getComponent("HistoryManager");
        hist.hookEventUpdateListeners();

        // remove element te3 from to-many property pd12
        ModelChangeItem item = new ModelChangeItem(mm);
        // A removal record, type 15, needs only relNo; refNo and after are not set.
        item.changeType = 15;
        item.tdNo = td1.id;
        item.teNo = 1;
        item.pdNo = pd12.id;
        item.relNo = 3;
        
        ChangeRecordUpdater updater = new ChangeRecordUpdater(kmgr);
        updater.applyChangeItem(item);        

        // check that the element was removed from the relation
        Assert.assertEquals(2, list.size());
        Assert.assertEquals(te2, list.get(0));
        Assert.assertEquals(te4, list.get(1));
        
        // check whether the elements are marked as dirty
        Assert.assertTrue(tm1.isDirty());
        Assert.assertFalse(tm2.isDirty());
                
        // assert that history manager did not register a change
        Assert.assertEquals(0, hist.collectOverallChanges().size());
    }
    
    
    /**
     * Test removing an element while it has been moved.
     */
    @Test
    public void testRemoveElementWhileMoved() throws Exception {
        Environment env = TestEnvironment.getInstance();
        initializeEnvironment(env);
        createMetaModel(env);
        ModelKernelManager kmgr = (ModelKernelManager)env.getComponent("KernelManager");
        
        // load test elements of type 1 and 2
        TypeManager tm1 = kmgr.getTypeManager(td1);
        TypedElement te1 = tm1.loadElement(1);
        TypeManager tm2 = kmgr.getTypeManager(td2);
        TypedElement te2 = tm2.loadElement(2);
        TypedElement te3 = tm2.loadElement(3);
        TypedElement te4 = tm2.loadElement(4);

        // we do not send relate commands but set the references directly
        te1.relateForTest(pd12, te2);
        te1.relateForTest(pd12, te3);
        te1.relateForTest(pd12, te4);

        PropertyList pl = (PropertyList)te1.getProperty(pd12);
        List<IListEntry> list = pl.list;
        
        // configure for history manager to register changes
        ModelHistoryManager hist = (ModelHistoryManager)env.getComponent("HistoryManager");
        hist.hookEventUpdateListeners();
        hist.startRelateTransaction();
        
        // move te3 after te4 in the to-many list of te1
        PropertyHandler.relate(te1, pd12, te3, te4, true);
        // Committing closes the relate transaction as one undo step, which undo(1) reverts further
        // down.
        hist.commitTransaction();

        // expect a reported change and verify (inspect) elements
        List<ModelChangeItem> changes = hist.collectOverallChanges();
        Assert.assertEquals(1, changes.size());
        String cs = "insert T1(1).pd12: T2(3) after T2(4)";
        Assert.assertEquals(cs, changes.get(0).toString());
        Assert.assertEquals(4, list.size());
        Assert.assertEquals(te2, list.get(0));
        Assert.assertTrue(list.get(1) instanceof HistoryEntry);
        Assert.assertEquals("T2(3) (is hidden, has an original)", list.get(1).toString());
        Assert.assertEquals(te4, list.get(2));
        Assert.assertTrue(list.get(3) instanceof HistoryEntry);
        Assert.assertEquals("T2(3) (was added)", list.get(3).toString());

        // expect reverse property set to te1
        IFieldEntry entry = te3.getProperty(pd21);
        Assert.assertEquals(te1, entry);

        ChangeRecordUpdater updater = new ChangeRecordUpdater(kmgr);

        // create a change record where te3 is being removed
        ModelChangeItem item = new ModelChangeItem(mm);
        item.changeType = 15;
        item.tdNo = td1.id;
        item.teNo = 1;
        item.pdNo = pd12.id;
        item.relNo = 3;
        
        // Each side of the relation gets its own record. The second one clears te3.pd21, which is
        // why tm2 is dirty below, unlike in the other removal tests.
        updater.applyChangeItem(item);        

        // create a change record where te3.pd21 is being removed
        item = new ModelChangeItem(mm);
        item.changeType = 15;
        item.tdNo = td2.id;
        item.teNo = 3;
        item.pdNo = pd21.id;
        // relNo 1 names te1 as the element related through te3.pd21.
        item.relNo = 1;
        
        updater.applyChangeItem(item);        

        Assert.assertEquals(4, list.size());
        Assert.assertEquals(te2, list.get(0));
        Assert.assertTrue(list.get(1) instanceof HistoryEntry);
        // The remote removal hides the original entry and switches it from "has an original" to
        // "was added" with hiddenByUpdater set. The locally added copy at index 3 stays visible,
        // so the local move survives.
        Assert.assertEquals("T2(3) (is hidden, was added)", list.get(1).toString());
        Assert.assertTrue(((HistoryEntry)list.get(1)).hiddenByUpdater);
        Assert.assertEquals(te4, list.get(2));
        Assert.assertTrue(list.get(3) instanceof HistoryEntry);
        Assert.assertEquals("T2(3) (was added)", list.get(3).toString());
        
        // check whether the elements are marked as dirty
        Assert.assertTrue(tm1.isDirty());
        Assert.assertTrue(tm2.isDirty());
        
        // check that the reverse is removed
        entry = te3.getProperty(pd21);
        Assert.assertEquals(null, entry);

        // the move is still registered as a change
        changes = hist.collectOverallChanges();
        Assert.assertEquals(1, changes.size());
        
        // Undoing the local move hides the added copy as well, leaving two hidden entries. The
        // commit below then drops both, giving [te2, te4], and pd21 stays null.
        hist.undo(1);
        Assert.assertFalse(hist.hasUndoTransactions());
        
        Assert.assertEquals(4, list.size());
        Assert.assertEquals(te2, list.get(0));
        Assert.assertTrue(list.get(1) instanceof HistoryEntry);
        Assert.assertEquals("T2(3) (is hidden, was added)", list.get(1).toString());
        Assert.assertEquals(te4, list.get(2));
        Assert.assertTrue(list.get(3) instanceof HistoryEntry);
        Assert.assertEquals("T2(3) (is hidden, was added)", list.get(3).toString());

        changes = hist.collectOverallChanges();
        hist.commitChanges(changes);

        Assert.assertEquals(2, list.size());
        Assert.assertEquals(te2, list.get(0));
        Assert.assertEquals(te4, list.get(1));
        Assert.assertEquals(null, PropertyHandler.getFieldEntry(te3, pd21));
    }
    
    
    /**
     * Test removing an element from a to-many list while it has been removed before.
     */
    @Test
    public void testRemoveElementWhileRemovedToMany() throws Exception {
        Environment env = TestEnvironment.getInstance();
        initializeEnvironment(env);
        createMetaModel(env);
        ModelKernelManager kmgr = (ModelKernelManager)env.getComponent("KernelManager");
    
        // load test elements of type 1 and 2
        TypeManager tm1 = kmgr.getTypeManager(td1);
        TypedElement te1 = tm1.loadElement(1);
        TypeManager tm2 = kmgr.getTypeManager(td2);
        TypedElement te2 = tm2.loadElement(2);
        TypedElement te3 = tm2.loadElement(3);
        TypedElement te4 = tm2.loadElement(4);

        // ATTENTION: we set the references directly (no transaction service involved)
        PropertyList pl = (PropertyList)te1.getProperty(pd12);
        List<IListEntry> list = pl.list;
        list.add(te2);
        list.add(te3);
        list.add(te4);
        
        // configure for history manager to register changes
        ModelHistoryManager hist = (ModelHistoryManager)env.getComponent("HistoryManager");
        hist.hookEventUpdateListeners();
        // A cut transaction, committed right away, so the removal of te3 becomes one undoable
        // step.
        hist.startCutTransaction();
        
        // remove the element
        PropertyHandler.unrelate(te1, pd12, te3);
        hist.commitTransaction();

        // expect a reported change and verify (inspect) elements
        List<ModelChangeItem> changes = hist.collectOverallChanges();
        Assert.assertEquals(1, changes.size());
        Assert.assertEquals("cut    T1(1).pd12: T2(3)", changes.get(0).toString());
        Assert.assertEquals(3, list.size());
        Assert.assertEquals(te2, list.get(0));
        Assert.assertTrue(list.get(1) instanceof HistoryEntry);
        Assert.assertEquals("T2(3) (is hidden, has an original)", list.get(1).toString());
        Assert.assertEquals(te4, list.get(2));

        ChangeRecordUpdater updater = new ChangeRecordUpdater(kmgr);

        // create a change record where te3 is being removed
        ModelChangeItem item = new ModelChangeItem(mm);
        item.changeType = 15;
        item.tdNo = td1.id;
        item.teNo = 1;
        item.pdNo = pd12.id;
        item.relNo = 3;
        
        // update element content
        updater.applyChangeItem(item);        

        // check that the hidden entry is now marked as hidden by the updater
        Assert.assertEquals(3, list.size());
        Assert.assertEquals(te2, list.get(0));
        Assert.assertTrue(list.get(1) instanceof HistoryEntry);
        Assert.assertEquals("T2(3) (is hidden, was added)", list.get(1).toString());
        Assert.assertTrue(((HistoryEntry)list.get(1)).hiddenByUpdater);
        Assert.assertEquals(te4, list.get(2));
        
        // check whether the elements are marked as dirty
        Assert.assertTrue(tm1.isDirty());
        
        // assert that history manager did not register the remove as change
        changes = hist.collectOverallChanges();
        // The local cut no longer counts as a change once the updater has removed the same
        // relation.
        Assert.assertEquals(0, changes.size());

        // Neither undo nor redo brings the entry back, because an entry hidden by the updater is
        // outside the local history; only hasUndoTransactions changes.
        hist.undo(1);
        Assert.assertFalse(hist.hasUndoTransactions());

        Assert.assertEquals(3, list.size());
        Assert.assertEquals(te2, list.get(0));
        Assert.assertTrue(list.get(1) instanceof HistoryEntry);
        Assert.assertEquals("T2(3) (is hidden, was added)", list.get(1).toString());
        Assert.assertEquals(te4, list.get(2));

        changes = hist.collectOverallChanges();
        Assert.assertEquals(0, changes.size());
        
        hist.redo(1);
        Assert.assertTrue(hist.hasUndoTransactions());
        Assert.assertEquals(3, list.size());
        Assert.assertEquals(te2, list.get(0));
        Assert.assertTrue(list.get(1) instanceof HistoryEntry);
        Assert.assertEquals("T2(3) (is hidden, was added)", list.get(1).toString());
        Assert.assertEquals(te4, list.get(2));

        hist.undo(1);
        Assert.assertFalse(hist.hasUndoTransactions());

        // history entry is still present
        Assert.assertEquals(3, list.size());
        Assert.assertEquals(te2, list.get(0));
        Assert.assertTrue(list.get(1) instanceof HistoryEntry);
        Assert.assertEquals("T2(3) (is hidden, was added)", list.get(1).toString());
        Assert.assertEquals(te4, list.get(2));

        changes = hist.collectOverallChanges();
        Assert.assertEquals(0, changes.size());
        
        hist.startRelateTransaction();
        // Relating te3 again reuses the entry at index 1 and makes it visible as "was added"
        // instead of adding a fourth entry. Both the insert and the reverse set are reported.
        PropertyHandler.relate(te1, pd12, te3, te2, true);
        hist.commitTransaction();
        changes = hist.collectOverallChanges();
        Assert.assertEquals(2, changes.size());

        Assert.assertEquals("insert T1(1).pd12: T2(3) after T2(2)", changes.get(0).toString());
        Assert.assertEquals("set    T2(3).pd21: T1(1)", changes.get(1).toString());

        Assert.assertEquals(3, list.size());
        Assert.assertEquals(te2, list.get(0));
        Assert.assertTrue(list.get(1) instanceof HistoryEntry);
        Assert.assertEquals("T2(3) (was added)", list.get(1).toString());
        Assert.assertEquals(te4, list.get(2));
        
        // commit changes without further undo attempts
        hist.commitChanges(changes);
        Assert.assertEquals(3, list.size());
        Assert.assertEquals(te2, list.get(0));
        Assert.assertEquals(te3, list.get(1));
        Assert.assertEquals(te4, list.get(2));
    }
    
    
    /**
     * Test removing a to-one relation while it has been removed before, then relating it again.
     */
    @Test
    public void testRemoveElementWhileRemovedToOne() throws Exception {
        Environment env = TestEnvironment.getInstance();
        initializeEnvironment(env);
        createMetaModel(env);
        
        // Switched before any element is loaded, so te1.pd12 holds a single entry instead of a
        // PropertyList. createMetaModel builds a new pd12 in every test, so this does not carry
        // over.
        pd12.setToMany(false);
        ModelKernelManager kmgr = (ModelKernelManager)env.getComponent("KernelManager");
    
        // load test elements of type 1 and 2
        TypeManager tm1 = kmgr.getTypeManager(td1);
        TypedElement te1 = tm1.loadElement(1);
        TypeManager tm2 = kmgr.getTypeManager(td2);
        TypedElement te2 = tm2.loadElement(2);

        // ATTENTION: we set the references directly (no transaction service involved)
        te1.relateForTest(pd12, te2);
  
        // configure for history manager to register changes
        ModelHistoryManager hist = (ModelHistoryManager)env.getComponent("HistoryManager");
        hist.hookEventUpdateListeners();
        hist.startCutTransaction();
        
        // remove the element
        PropertyHandler.unrelate(te1, pd12, te2);
        hist.commitTransaction();

        // expect reported changes and verify (inspect) elements
        List<ModelChangeItem> changes = hist.collectOverallChanges();
        Assert.assertEquals(2, changes.size());
        Assert.assertEquals("cut    T1(1).pd12: T2(2)", changes.get(0).toString());
        Assert.assertEquals("cut    T2(2).pd21: T1(1)", changes.get(1).toString());

        // there is a hidden element now
        IFieldEntry entry = te1.getProperty(pd12);
        Assert.assertTrue(entry instanceof HistoryEntry);
        Assert.assertEquals("T2(2) (is hidden, has an original)", entry.toString());
        // The local cut alone marks neither type manager dirty; in this class only updater records
        // do that.
        Assert.assertFalse(tm1.isDirty());
        Assert.assertFalse(tm2.isDirty());

        ChangeRecordUpdater updater = new ChangeRecordUpdater(kmgr);

        // create a change record where te2 is being removed
        ModelChangeItem item = new ModelChangeItem(mm);
        item.changeType = 15;
        item.tdNo = td1.id;
        item.teNo = 1;
        item.pdNo = pd12.id;
        item.relNo = 2;
        
        // Both sides are removed by separate records, as in testRemoveElementWhileMoved, after
        // which the to-one entry is hidden by the updater.
        updater.applyChangeItem(item);        

        // create a change record where te2.pd21 is being removed
        item = new ModelChangeItem(mm);
        item.changeType = 15;
        item.tdNo = td2.id;
        item.teNo = 2;
        item.pdNo = pd21.id;
        item.relNo = 1;
        
        updater.applyChangeItem(item);        
        
        // check reference
        entry = te1.getProperty(pd12);
        Assert.assertTrue(entry instanceof HistoryEntry);
        Assert.assertEquals("T2(2) (is hidden, was added)", entry.toString());
        Assert.assertTrue(((HistoryEntry)entry).hiddenByUpdater);
        
        // collect changes and undo
        changes = hist.collectOverallChanges();
        Assert.assertEquals(0, changes.size());

        hist.undo(1);
        Assert.assertFalse(hist.hasUndoTransactions());
        
        // check reference
        entry = te1.getProperty(pd12);
        Assert.assertTrue(entry instanceof HistoryEntry);
        Assert.assertEquals("T2(2) (is hidden, was added)", entry.toString());
        Assert.assertTrue(((HistoryEntry)entry).hiddenByUpdater);
        
        // collect changes and redo
        changes = hist.collectOverallChanges();
        Assert.assertEquals(0, changes.size());

        hist.redo(1);
        Assert.assertTrue(hist.hasUndoTransactions());

        // check reference
        entry = te1.getProperty(pd12);
        Assert.assertTrue(entry instanceof HistoryEntry);
        Assert.assertEquals("T2(2) (is hidden, was added)", entry.toString());
        Assert.assertTrue(((HistoryEntry)entry).hiddenByUpdater);

        // collect changes and undo
        changes = hist.collectOverallChanges();
        Assert.assertEquals(0, changes.size());
        
        hist.undo(1);
        Assert.assertFalse(hist.hasUndoTransactions());

        // check reference
        entry = te1.getProperty(pd12);
        Assert.assertTrue(entry instanceof HistoryEntry);
        Assert.assertEquals("T2(2) (is hidden, was added)", entry.toString());
        Assert.assertTrue(((HistoryEntry)entry).hiddenByUpdater);

        changes = hist.collectOverallChanges();
        Assert.assertEquals(0, changes.size());

        // now relate te2 to te1.pd12 again and check that new history items are created
        hist.startRelateTransaction();
        // With a to-one property there is no anchor, so the reference is null.
        PropertyHandler.relate(te1, pd12, te2, null, true);
        hist.commitTransaction();
        changes = hist.collectOverallChanges();
        Assert.assertEquals(2, changes.size());
        Assert.assertEquals("set    T1(1).pd12: T2(2)", changes.get(0).toString());
        Assert.assertEquals("set    T2(2).pd21: T1(1)", changes.get(1).toString());
        entry = te1.getProperty(pd12);
        Assert.assertTrue(entry instanceof HistoryEntry);
        Assert.assertEquals("T2(2) (was added)", entry.toString());
        // A fresh local relate clears hiddenByUpdater on the reused entry, so the commit below
        // yields the plain reference.
        Assert.assertFalse(((HistoryEntry)entry).hiddenByUpdater);
        
        // now commit and remove history entry
        hist.commitChanges(changes);
        
        // reference is set directly
        entry = te1.getProperty(pd12);
        Assert.assertEquals(te2, entry);
    }
    
    
    /**
     * Registers the components these tests look up by name. The order of registration is also the
     * order of initialization and start.
     */
    private void initializeEnvironment(Environment env) throws Exception {
        List<IApplicationComponent> startSequence = new ArrayList<IApplicationComponent>();

        // register meta model manager
        MetaModelManager mmm = new MetaModelManager();
        env.addComponent(mmm);
        startSequence.add(mmm);
        
        // register model kernel manager
        ModelKernelManager kMgr = new ModelKernelManager();
        env.addComponent(kMgr);
        startSequence.add(kMgr);
        
        // register model history manager
        ModelHistoryManager hMgr = new ModelHistoryManager();
        env.addComponent(hMgr);
        startSequence.add(hMgr);

        // register element editing manager
        ElementEditingManager editor = new ElementEditingManager();
        env.addComponent(editor);
        startSequence.add(editor);
        
        // register variables manager
        VariablesManager vMgr = new VariablesManager();
        env.addComponent(vMgr);
        startSequence.add(vMgr);
        
        // initialize and start all components
        for ( IApplicationComponent comp : startSequence ) comp.initialize(env);
        for ( IApplicationComponent comp : startSequence ) comp.start();
    }
    

    /*
     * Creates a double-chained relation, however each type has only one property.
     */
    private void createMetaModel(Environment env) throws Exception {        
        MetaModelManager mmm = (MetaModelManager)env.getComponent("MetaModelManager");
        mm = mmm.getMetaModel();
        
        // create two types
        td1 = new TypeDefinition();
        td1.setName("T1");
        td2 = new TypeDefinition();
        td2.setName("T2");
        mm.addType(td1);
        mm.addType(td2);

        // create two properties
        pd12 = new PropertyDefinition(td1, "pd12", td2);
        pd21 = new PropertyDefinition(td2, "pd21", td1);
        // The reverse is linked both ways, so a relate on pd12 also sets pd21 ("set T2(3).pd21:
        // T1(1)"), and a to-one cut reports both sides.
        pd12.reverse = pd21;
        pd12.setToMany(true);
        pd21.reverse = pd12;
        
        // These ids are the values change items carry in tdNo and pdNo; for example, td1.id = 1
        // and pd12.id = 1 are what every record on te1.pd12 uses.
        td1.id = 1;
        td2.id = 2;
        pd12.id = 1;
        pd21.id = 2;
    }
    
}
