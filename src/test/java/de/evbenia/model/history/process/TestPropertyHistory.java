/*
 * Exercises ModelHistoryManager's recording of property changes on TypedElement instances. Each
 * test rebuilds a small metamodel (types T1 and T2, properties pdm, pdo and pds1), loads or
 * creates elements through a TypeManager, and edits properties via PropertyHandler inside history
 * transactions. Each edit is checked three ways: the events collected by the current transaction,
 * the HistoryEntry wrappers left in the property values, and the change records that
 * ChangeRecordEvaluator condenses into short strings. Tests call hookEventUpdateListeners before
 * the edits meant to be recorded. List contents added directly, or relations made before that
 * call, appear as bare pks and form the untracked starting state.
 */
package de.evbenia.model.history.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.evbenia.core.notification.Notifier;
import de.evbenia.core.undo.UndoService;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.IListEntry;
import de.evbenia.model.elements.entities.PropertyList;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.persistence.ModelChangeItem;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.elements.process.TypeManager;
import de.evbenia.model.history.entities.HistoryEntry;
import de.evbenia.model.history.entities.events.AbstractHistoryEvent;
import de.evbenia.model.history.entities.events.PropertyEvent;
import de.evbenia.model.history.entities.events.RelationEvent;
import de.evbenia.model.history.entities.transactions.AbstractModelTransaction;
import de.evbenia.model.metamodel.entities.MetaModel;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.MetaModelManager;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Every test calls initializeMetamodel first, because the definition fields below are only
 * assigned there and are replaced on each call.
 */
public class TestPropertyHistory{
	
	/**
	 * T1 (id 1) carries all three shared properties. T2 (id 2) is used only as the far side of the
	 * relations built inside the four reverse-relation tests.
	 */
	private TypeDefinition td1;
	private TypeDefinition td2;
	
	/**
	 * pdm is a to-many self-relation on T1 whose value is a PropertyList, pdo is a to-one
	 * self-relation on T1, and pds1 is a String-typed datatype property on T1.
	 */
	private PropertyDefinition pdm;
	private PropertyDefinition pdo;
	private PropertyDefinition pds1;
	
	
	/**
	 * Runs before every test, ahead of the metamodel setup that each test performs itself.
	 */
	@Before
	public void startUp(){
		try {
			new UndoService().start();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Removes all Notifier listeners after each test, so no listener registered during one test
	 * stays registered for the next.
	 */
	@After
	public void tearDown(){
		Notifier.removeAllListeners();
	}
	
	/**
	 * Creates one T1 element, then sets pds1 twice in separate property-set transactions. Both
	 * sets leave the same record string "-1r", and collectOverallChanges reports a single set
	 * carrying the last value. An overwrite therefore replaces the earlier change rather than
	 * adding a second one.
	 */
	@Test
	public void testSetProperty() throws Exception{

		// Sets a property value and checks history & change entries then
		// overrides it with another value
		
		initializeMetamodel();
		ModelKernelManager mgr = new ModelKernelManager();
		TypeManager tm = mgr.getTypeManager(td1);
		ModelHistoryManager hist = new ModelHistoryManager();
		hist.hookEventUpdateListeners();
		AbstractModelTransaction tr;
		List<AbstractHistoryEvent> eList;
		PropertyEvent event;
		IFieldEntry entry;

		// The create transaction is committed first, so each later property-set transaction holds
		// only its own edit. The new element gets pk 0, which the event text shows as T1(0).
		hist.startCreateTransaction(false);
		TypedElement base = tm.newElement();
		hist.commitTransaction();

		hist.startPropSetTransaction(null, null);
		PropertyHandler.setFieldEntry(base, pds1, new StringElement("test"));
		// The transaction is captured before commitTransaction so that its events can still be
		// read after the commit.
		tr = (AbstractModelTransaction) hist.getCurrentTransaction();
		hist.commitTransaction();
		eList = tr.getEvents(PropertyEvent.class);
		assertEquals(1, eList.size());
		event = (PropertyEvent) eList.get(0);
		assertEquals("TableChangeEvent.setValue.Text(T1(0).pds1, \"test\")", event.toString());
		entry = base.getProperty(pds1);
		// The value is now wrapped in a HistoryEntry, so getPk prints that entry's toString
		// ("\"test\" (was added)") rather than a bare pk.
		assertEquals("\"test\" (was added)", getPk(entry));
		assertEquals("-1r", getChangeRecordString(hist));
		
		hist.startPropSetTransaction(null, null);
		PropertyHandler.setFieldEntry(base, pds1, new StringElement("test2"));
		tr = (AbstractModelTransaction) hist.getCurrentTransaction();
		hist.commitTransaction();
		eList = tr.getEvents(PropertyEvent.class);
		assertEquals(1, eList.size());
		event = (PropertyEvent) eList.get(0);
		assertEquals("TableChangeEvent.setValue.Text(T1(0).pds1, \"test2\")", event.toString());
		entry = base.getProperty(pds1);
		// The overwrite keeps the entry's "was added" state, because the slot was empty before the
		// first set.
		assertEquals("\"test2\" (was added)", getPk(entry));
		assertEquals("-1r", getChangeRecordString(hist));
		
		// Undo labels come newest first, one per committed transaction: labels[0] is the second
		// set and labels[2] is the create.
		String[] labels = hist.getUndoListLabels();
		assertEquals(3, labels.length);
		assertEquals("TableChangeEvent.setValue.Text(T1(0).pds1, \"test2\")", labels[0]);
		assertEquals("TableChangeEvent.setValue.Text(T1(0).pds1, \"test\")", labels[1]);
		assertEquals("TableChangeEvent.createElement.Text()", labels[2]);
		
		// Overall changes merge all three transactions into one create plus one set, and the set
		// names only the final value "test2".
		List<ModelChangeItem> changes = hist.collectOverallChanges();
		assertEquals(2, changes.size());
		assertEquals("create T1(0)", changes.get(0).toString());
		assertEquals("set    T1(0).pds1: \"test2\"", changes.get(1).toString());
		
		
	}

	/**
	 * Relates base to a, then to b, through the to-one pdo, each in its own relate transaction.
	 * The slot keeps a single HistoryEntry whose events list grows to two, while its record moves
	 * from 1r to 2r.
	 */
	@Test
	public void testToOneRelation() throws Exception{
		
		// Sets a to-one property value and checks history & change entries then
		// overrides it with another element
		
		initializeMetamodel();
		ModelKernelManager mgr = new ModelKernelManager();
		TypeManager tm = mgr.getTypeManager(td1);
		ModelHistoryManager hist = new ModelHistoryManager();
		hist.hookEventUpdateListeners();
		AbstractModelTransaction tr;
		List<AbstractHistoryEvent> eList;
		PropertyEvent event;
		HistoryEntry entry;

		// The three elements are created in one transaction and get pks 0, 1 and 2 in creation
		// order, shown as T1(0), T1(1) and T1(2) in the assertions.
		hist.startCreateTransaction(false);
		TypedElement base = tm.newElement();
		TypedElement a = tm.newElement();
		TypedElement b = tm.newElement();
		hist.commitTransaction();
		
		hist.startRelateTransaction();
		PropertyHandler.relate(base, pdo, a, null, false);
		tr = (AbstractModelTransaction) hist.getCurrentTransaction();
		hist.commitTransaction();
		eList = tr.getEvents(PropertyEvent.class);
		assertEquals(1, eList.size());
		event = (PropertyEvent) eList.get(0);
		assertEquals("TableChangeEvent.setValue.Text(T1(0).pdo, T1(1))", event.toString());
		entry = (HistoryEntry) base.getProperty(pdo);
		assertEquals("T1(1) (was added)", getPk(entry));
		assertEquals("1r", getChangeRecordString(hist));
		
		hist.startRelateTransaction();
		// The after flag is true here and false above; for a to-one property the asserted outcome
		// is a plain replacement either way.
		PropertyHandler.relate(base, pdo, b, null, true);
		tr = (AbstractModelTransaction) hist.getCurrentTransaction();
		hist.commitTransaction();
		eList = tr.getEvents(PropertyEvent.class);
		assertEquals(1, eList.size());
		event = (PropertyEvent) eList.get(0);
		assertEquals("TableChangeEvent.setValue.Text(T1(0).pdo, T1(2))", event.toString());
		entry = (HistoryEntry) base.getProperty(pdo);
		assertEquals("T1(2) (was added)", getPk(entry));
		assertEquals("2r", getChangeRecordString(hist));
		
		// One HistoryEntry collected both setValue events, oldest first, even though they came
		// from two separate transactions.
		assertEquals(2, entry.events.size());
		assertEquals("TableChangeEvent.setValue.Text(T1(0).pdo, T1(1))", entry.events.get(0).toString());
		assertEquals("TableChangeEvent.setValue.Text(T1(0).pdo, T1(2))", entry.events.get(1).toString());
		
		// Relate transactions are labelled linkElement with empty arguments, unlike the
		// property-set labels in testSetProperty, which show element and value.
		String[] labels = hist.getUndoListLabels();
		assertEquals(3, labels.length);
		assertEquals("TableChangeEvent.linkElement.Text(, )", labels[0]);
		assertEquals("TableChangeEvent.linkElement.Text(, )", labels[1]);
		assertEquals("TableChangeEvent.createElement.Text()", labels[2]);
		
		// Four items: three creates plus one set naming the last target T1(2). The intermediate
		// link to T1(1) is not reported.
		List<ModelChangeItem> changes = hist.collectOverallChanges();
		assertEquals(4, changes.size());
		assertEquals("create T1(0)", changes.get(0).toString());
		assertEquals("create T1(1)", changes.get(1).toString());
		assertEquals("create T1(2)", changes.get(2).toString());
		assertEquals("set    T1(0).pdo: T1(2)", changes.get(3).toString());
		
	}
	
	/**
	 * Cuts a to-one link that existed before tracking began. The entry stays in place but is
	 * marked hidden, and the cut record "[1]" names the removed target.
	 */
	@Test
	public void testToOneUnrelate() throws Exception{
		
		// Unrelates a to-one property values and check history & changes
		
		initializeMetamodel();
		ModelKernelManager mgr = new ModelKernelManager();
		TypeManager tm = mgr.getTypeManager(td1);
		TypedElement base = tm.newElement();
		TypedElement a = tm.newElement();
		ModelHistoryManager hist = new ModelHistoryManager();
		// Related before hookEventUpdateListeners, so this link is the untracked starting value
		// that the cut below works against.
		PropertyHandler.relate(base, pdo, a, null, false);
		hist.hookEventUpdateListeners();
		AbstractModelTransaction tr;
		List<AbstractHistoryEvent> eList;
		RelationEvent event;
		IFieldEntry entry;

		hist.startCutTransaction();
		PropertyHandler.unrelate(base, pdo, a);
		tr = (AbstractModelTransaction) hist.getCurrentTransaction();
		hist.commitTransaction();
		eList = tr.getEvents(RelationEvent.class);
		assertEquals(1, eList.size());
		event = (RelationEvent) eList.get(0);
		assertEquals("TableChangeEvent.cutElement.Text(T1(0).pdo, T1(1))", event.toString());
		entry = base.getProperty(pdo);
		// Unrelating a to-one value does not null the slot; getPk would print "null" only if the
		// entry's current value were null.
		assertEquals("T1(1) (is hidden, has an original)", getPk(entry));
		assertEquals("[1]", getChangeRecordString(hist));
		
		String[] labels = hist.getUndoListLabels();
		assertEquals(1, labels.length);
		assertEquals("TableChangeEvent.cutElement.Text(, )", labels[0]);
		
		List<ModelChangeItem> changes = hist.collectOverallChanges();
		assertEquals(1, changes.size());
		assertEquals("cut    T1(0).pdo: T1(1)", changes.get(0).toString());
		
	}
	
	/**
	 * The list starts as 2,3,4, filled directly. Element a is related with no reference and
	 * after=false, which puts it at the start. Element e is related with no reference and
	 * after=true, which puts it at the end.
	 */
	@Test
	public void testSingleInsertBeginEnd() throws Exception{
		
		// Checks the history when single elements are inserted at the list start and at the list end
		
		initializeMetamodel();
		ModelKernelManager mgr = new ModelKernelManager();
		TypeManager tm = mgr.getTypeManager(td1);
		ModelHistoryManager hist = new ModelHistoryManager();
		hist.hookEventUpdateListeners();
		
		AbstractModelTransaction tr;
		List<AbstractHistoryEvent> eList;
		RelationEvent event;
		
		TypedElement base = tm.loadElement(0);
		PropertyList pl = (PropertyList) base.getProperty(pdm);
		List<IListEntry> list = pl.list;
		
		TypedElement a = tm.loadElement(1);
		TypedElement b = tm.loadElement(2);
		TypedElement c = tm.loadElement(3);
		TypedElement d = tm.loadElement(4);
		TypedElement e = tm.loadElement(5);
		
		// Added straight to the list, bypassing PropertyHandler, so these entries carry no history
		// and print as bare pks.
		list.add(b);
		list.add(c);
		list.add(d);
		
		hist.startRelateTransaction();
		PropertyHandler.relate(base, pdm, a, null, false);
		PropertyHandler.relate(base, pdm, e, null, true);
		tr = (AbstractModelTransaction) hist.getCurrentTransaction();
		hist.commitTransaction();
		// The two events come back in reverse order of the relate calls: index 0 holds the insert
		// of T1(5), which was made second.
		eList = tr.getEvents(RelationEvent.class);
		assertEquals(2, eList.size());
		event = (RelationEvent) eList.get(0);
		assertEquals("TableChangeEvent.setValue.Text(T1(0).pdm, T1(5))", event.toString());
		event = (RelationEvent) eList.get(1);
		assertEquals("TableChangeEvent.setValue.Text(T1(0).pdm, T1(1))", event.toString());
		String[] labels = hist.getUndoListLabels();
		assertEquals(1, labels.length);
		assertEquals("TableChangeEvent.linkElement.Text(, )", labels[0]);
		
		assertEquals("T1(1) (was added),2,3,4,T1(5) (was added)", getPks(list));
		// Even with no reference given, each record names the neighbouring element. 1b2 means
		// T1(1) before T1(2), and 5a4 means T1(5) after T1(4).
		assertEquals("1b2,5a4", getChangeRecordString(hist));
		
		List<ModelChangeItem> changes = hist.collectOverallChanges();
		assertEquals(2, changes.size());
		assertEquals("insert T1(0).pdm: T1(1) before T1(2)", changes.get(0).toString());
		assertEquals("insert T1(0).pdm: T1(5) after T1(4)", changes.get(1).toString());
		
	}
	
	/**
	 * In relate, the fourth argument is the reference element and the fifth chooses after (true)
	 * or before (false). Starting from 2,4,6, inserting 1 before 2, 3 before 4, 5 after 4 and 7
	 * after 6 yields 1 to 7 in order.
	 */
	@Test
	public void testSingleInsertBeforeAfterElement() throws Exception{
		
		// Checks the history when elements are inserted before and after 
		// existing list elements

		initializeMetamodel();
		ModelKernelManager mgr = new ModelKernelManager();
		TypeManager tm = mgr.getTypeManager(td1);
		
		AbstractModelTransaction tr;
		List<AbstractHistoryEvent> eList;
		RelationEvent event;
		
		TypedElement base = tm.loadElement(0);
		PropertyList pl = (PropertyList) base.getProperty(pdm);
		List<IListEntry> list = pl.list;
		
		TypedElement a = tm.loadElement(1);
		TypedElement b = tm.loadElement(2);
		TypedElement c = tm.loadElement(3);
		TypedElement d = tm.loadElement(4);
		TypedElement e = tm.loadElement(5);
		TypedElement f = tm.loadElement(6);
		TypedElement g = tm.loadElement(7);
		
		list.add(b);
		list.add(d);
		list.add(f);
	
		// The history manager is created and hooked only after the list is filled, so the fill
		// itself is not recorded.
		ModelHistoryManager hist = new ModelHistoryManager();
		hist.hookEventUpdateListeners();
		
		hist.startRelateTransaction();
		PropertyHandler.relate(base, pdm, a, b, false);
		PropertyHandler.relate(base, pdm, c, d, false);
		PropertyHandler.relate(base, pdm, e, d, true);
		PropertyHandler.relate(base, pdm, g, f, true);
		tr = (AbstractModelTransaction) hist.getCurrentTransaction();
		hist.commitTransaction();
		// Four events, again newest first: index 0 is the insert of T1(7) and index 3 the insert
		// of T1(1).
		eList = tr.getEvents(RelationEvent.class);
		assertEquals(4, eList.size());
		event = (RelationEvent) eList.get(0);
		assertEquals("TableChangeEvent.setValue.Text(T1(0).pdm, T1(7))", event.toString());
		event = (RelationEvent) eList.get(1);
		assertEquals("TableChangeEvent.setValue.Text(T1(0).pdm, T1(5))", event.toString());
		event = (RelationEvent) eList.get(2);
		assertEquals("TableChangeEvent.setValue.Text(T1(0).pdm, T1(3))", event.toString());
		event = (RelationEvent) eList.get(3);
		assertEquals("TableChangeEvent.setValue.Text(T1(0).pdm, T1(1))", event.toString());
		assertEquals("T1(1) (was added),2,T1(3) (was added),4,T1(5) (was added),6,T1(7) (was added)", getPks(list));
		// Each record keeps the reference passed to relate, so 3b4 and 5a4 both anchor on T1(4),
		// from opposite sides.
		assertEquals("1b2,3b4,5a4,7a6", getChangeRecordString(hist));
		
		List<ModelChangeItem> changes = hist.collectOverallChanges();
		assertEquals(4, changes.size());
		assertEquals("insert T1(0).pdm: T1(1) before T1(2)", changes.get(0).toString());
		assertEquals("insert T1(0).pdm: T1(3) before T1(4)", changes.get(1).toString());
		assertEquals("insert T1(0).pdm: T1(5) after T1(4)", changes.get(2).toString());
		assertEquals("insert T1(0).pdm: T1(7) after T1(6)", changes.get(3).toString());
		
	}
	
	/**
	 * Unrelating an element that is not in the list does nothing. Unrelating one that is present
	 * hides its entry and records a cut.
	 */
	@Test
	public void testUnrelateElement() throws Exception{
		
		// An element is unrelated and the history is checked. 
		
		initializeMetamodel();
		ModelKernelManager mgr = new ModelKernelManager();
		TypeManager tm = mgr.getTypeManager(td1);
		
		AbstractModelTransaction tr;
		List<AbstractHistoryEvent> eList;
		RelationEvent event;
		
		TypedElement base = tm.loadElement(0);
		PropertyList pl = (PropertyList) base.getProperty(pdm);
		List<IListEntry> list = pl.list;
		
		TypedElement a = tm.loadElement(1);
		TypedElement b = tm.loadElement(2);
		
		list.add(a);
		
		ModelHistoryManager hist = new ModelHistoryManager();
		hist.hookEventUpdateListeners();
		
		// Unrelate non-existing entry - nothing should happen!
		hist.startRelateTransaction();
		// b is not in the list, so nothing is wrapped: the entry stays a plain TypedElement, no
		// event is raised and no record appears.
		PropertyHandler.unrelate(base, pdm, b);
		tr = (AbstractModelTransaction) hist.getCurrentTransaction();
		hist.commitTransaction();
		assertEquals("1", getPks(list));
		assertTrue(list.get(0) instanceof TypedElement);
		assertEquals("", getChangeRecordString(hist));
		eList = tr.getEvents(RelationEvent.class);
		assertEquals(0, eList.size());
		
		// Clearing and refilling the list directly resets it to untracked entries. The records
		// read later reflect only what is in the list at that moment, as the single "[1]" after
		// three rounds shows.
		list.clear();
		list.add(a);
		
		hist.startCutTransaction();
		// This round runs in a cut transaction; the first round above used a relate transaction.
		PropertyHandler.unrelate(base, pdm, a);
		tr = (AbstractModelTransaction) hist.getCurrentTransaction();
		hist.commitTransaction();
		assertEquals("T1(1) (is hidden, has an original)", getPks(list));
		eList = tr.getEvents(RelationEvent.class);
		assertEquals(1, eList.size());
		event = (RelationEvent) eList.get(0);
		assertEquals("TableChangeEvent.cutElement.Text(T1(0).pdm, T1(1))", event.toString());
		
		list.clear();
		list.add(a);
		list.add(b);
		
		hist.startCutTransaction();
		PropertyHandler.unrelate(base, pdm, a);
		tr = (AbstractModelTransaction) hist.getCurrentTransaction();
		hist.commitTransaction();
		// The hidden entry stays at index 0, so element 2 keeps its position behind it.
		assertEquals("T1(1) (is hidden, has an original),2", getPks(list));
		
		assertEquals("[1]", getChangeRecordString(hist));
		
		List<ModelChangeItem> changes = hist.collectOverallChanges();
		assertEquals(1, changes.size());
		assertEquals("cut    T1(0).pdm: T1(1)", changes.get(0).toString());
			
	}
	
	/**
	 * An element is added and then unrelated again within one relate transaction, with the list
	 * empty or the element at the end, start or middle. Each time a hidden "was added" entry
	 * remains but no change record, because the element never existed before the transaction.
	 */
	@Test
	public void testAddRemoveElement() throws Exception{
		
		// An element is added and unrelated again. No change records should be expected.  
		// Both without and with existing elements.
		
		initializeMetamodel();
		ModelKernelManager mgr = new ModelKernelManager();
		TypeManager tm = mgr.getTypeManager(td1);
		
		TypedElement base = tm.loadElement(0);
		PropertyList pl = (PropertyList) base.getProperty(pdm);
		List<IListEntry> list = pl.list;
		
		TypedElement a = tm.loadElement(1);
		TypedElement b = tm.loadElement(2);
		TypedElement c = tm.loadElement(3);
		
		// Add Remove on empty list...
		
		ModelHistoryManager hist = new ModelHistoryManager();
		hist.hookEventUpdateListeners();
		hist.startRelateTransaction();
		// With no reference, after=true appends, which on an empty list makes T1(2) the only
		// entry.
		PropertyHandler.relate(base, pdm, b, null, true);
		assertEquals("T1(2) (was added)", getPks(list));
		// The added entry is hidden rather than removed, and the add-then-remove pair leaves
		// nothing to record.
		PropertyHandler.unrelate(base, pdm, b);
		assertEquals("T1(2) (is hidden, was added)", getPks(list));
		assertEquals("", getChangeRecordString(hist));
		
		// Add Remove at end of list ...
		
		list.clear();
		list.add(a);

		PropertyHandler.relate(base, pdm, b, null, true);
		assertEquals("1,T1(2) (was added)", getPks(list));
		PropertyHandler.unrelate(base, pdm, b);
		assertEquals("1,T1(2) (is hidden, was added)", getPks(list));
		assertEquals("", getChangeRecordString(hist));
		
		// Add Remove at start of list ...
		
		list.clear();
		list.add(b);

		PropertyHandler.relate(base, pdm, a, null, false);
		assertEquals("T1(1) (was added),2", getPks(list));
		PropertyHandler.unrelate(base, pdm, a);
		assertEquals("T1(1) (is hidden, was added),2", getPks(list));
		assertEquals("", getChangeRecordString(hist));
		

		// Add remove in middle of list ...
		
		list.clear();
		list.add(a);
		list.add(c);
		
		// Inserted before c, so b lands between a and c.
		PropertyHandler.relate(base, pdm, b, c, false);
		assertEquals("1,T1(2) (was added),3", getPks(list));
		PropertyHandler.unrelate(base, pdm, b);
		assertEquals("1,T1(2) (is hidden, was added),3", getPks(list));
		assertEquals("", getChangeRecordString(hist));
		
		
		// Committed only once, after all four rounds, and collectOverallChanges then finds no
		// change at all.
		hist.commitTransaction();
		List<ModelChangeItem> changes = hist.collectOverallChanges();
		
		assertEquals(0, changes.size());
		
		
	}
	
	/**
	 * An existing element is hidden and then related again. Depending on where it is re-added, the
	 * hidden entry is either revived in place with no record, or a second entry is added elsewhere
	 * and recorded as a move.
	 */
	@Test
	public void testRemoveAddElement() throws Exception{
		
		// An existing element is unrelated and related again at several positions.
		
		initializeMetamodel();
		ModelKernelManager mgr = new ModelKernelManager();
		TypeManager tm = mgr.getTypeManager(td1);
		
		TypedElement base = tm.loadElement(0);
		PropertyList pl = (PropertyList) base.getProperty(pdm);
		List<IListEntry> list = pl.list;
		
		TypedElement a = tm.loadElement(1);
		TypedElement b = tm.loadElement(2);
		TypedElement c = tm.loadElement(3);
		
		// Remove Add on a single element list...
		
		ModelHistoryManager hist = new ModelHistoryManager();
		hist.hookEventUpdateListeners();
		hist.startRelateTransaction();
		list.clear();
		list.add(a);

		PropertyHandler.unrelate(base, pdm, a);
		assertEquals("T1(1) (is hidden, has an original)", getPks(list));
		
		// The end of a one-element list is the element's own position, so the hidden entry is
		// shown again and keeps "has an original".
		PropertyHandler.relate(base, pdm, a, null, true);
		assertEquals("T1(1) (has an original)", getPks(list));
		assertEquals("", getChangeRecordString(hist));
	
		// Remove from middle, add at end of list ...
		
		list.clear();
		list.add(a);
		list.add(b);
		list.add(c);
		
		PropertyHandler.unrelate(base, pdm, b);
		assertEquals("1,T1(2) (is hidden, has an original),3", getPks(list));
		
		// The end is not b's old position, so a new "was added" entry is appended after 3 and the
		// hidden one stays. The record 2a3 describes the move.
		PropertyHandler.relate(base, pdm, b, null, true);
		assertEquals("1,T1(2) (is hidden, has an original),3,T1(2) (was added)", getPks(list));
		assertEquals("2a3", getChangeRecordString(hist));
		
		// Remove, add before the following element ...
		
		list.clear();
		list.add(a);
		list.add(b);
		list.add(c);
		
		PropertyHandler.unrelate(base, pdm, b);
		assertEquals("1,T1(2) (is hidden, has an original),3", getPks(list));
		
		// Before c, like after a in the round below, names b's old slot, so the hidden entry is
		// reused and the record string is empty again.
		PropertyHandler.relate(base, pdm, b, c, false);
		assertEquals("1,T1(2) (has an original),3", getPks(list));
		assertEquals("", getChangeRecordString(hist));
	
		// Remove, add after the preceding element ...
		
		list.clear();
		list.add(a);
		list.add(b);
		list.add(c);
		
		PropertyHandler.unrelate(base, pdm, b);
		assertEquals("1,T1(2) (is hidden, has an original),3", getPks(list));
		
		PropertyHandler.relate(base, pdm, b, a, true);
		assertEquals("1,T1(2) (has an original),3", getPks(list));
		assertEquals("", getChangeRecordString(hist));

		// The transaction spans all four rounds. The list state at this point shows no difference,
		// so no overall change is found.
		hist.commitTransaction();
		List<ModelChangeItem> changes = hist.collectOverallChanges();
		
		assertEquals(0, changes.size());
		
		
	}
	
	/**
	 * An element added in the transaction is removed and re-added. The final record depends on
	 * where it is re-added and which reference is passed, even when the resulting list looks the
	 * same.
	 */
	@Test
	public void testAddRemoveAddElement() throws Exception{
		
		// An element is re-created in some modifying ways. 
		
		initializeMetamodel();
		ModelKernelManager mgr = new ModelKernelManager();
		TypeManager tm = mgr.getTypeManager(td1);
		
		TypedElement base = tm.loadElement(0);
		PropertyList pl = (PropertyList) base.getProperty(pdm);
		List<IListEntry> list = pl.list;
		
		TypedElement a = tm.loadElement(1);
		TypedElement b = tm.loadElement(2);
		TypedElement c = tm.loadElement(3);
		
		// Add Remove on empty list...
		
		ModelHistoryManager hist = new ModelHistoryManager();
		hist.hookEventUpdateListeners();
		hist.startRelateTransaction();
		list.clear();

		PropertyHandler.relate(base, pdm, b, null, true);
		assertEquals("T1(2) (was added)", getPks(list));
		
		PropertyHandler.unrelate(base, pdm, b);
		assertEquals("T1(2) (is hidden, was added)", getPks(list));
		
		// Re-adding into the otherwise empty list reuses the hidden added entry. The record is 2a
		// with no reference, because refNo is below zero here and getChangeRecordString then omits
		// it.
		PropertyHandler.relate(base, pdm, b, null, true);
		assertEquals("T1(2) (was added)", getPks(list));
		assertEquals("2a", getChangeRecordString(hist));
	
		// Add Remove, re-add at end of list ...
		
		list.clear();
		list.add(a);
		list.add(c);

		PropertyHandler.relate(base, pdm, b, a, true);
		assertEquals("1,T1(2) (was added),3", getPks(list));
		
		PropertyHandler.unrelate(base, pdm, b);
		assertEquals("1,T1(2) (is hidden, was added),3", getPks(list));
		
		// The end is not the hidden entry's slot, so a second entry is appended after 3 while the
		// hidden one remains, giving 2a3.
		PropertyHandler.relate(base, pdm, b, null, true);
		assertEquals("1,T1(2) (is hidden, was added),3,T1(2) (was added)", getPks(list));
		assertEquals("2a3", getChangeRecordString(hist));
		
		// Called before the transaction is committed, and the open transaction's changes are
		// already included.
		List<ModelChangeItem> changes = hist.collectOverallChanges();
		assertEquals(1, changes.size());
		assertEquals("insert T1(0).pdm: T1(2) after T1(3)", changes.get(0).toString());
		
		// Add Remove, re-add after the same element ...
		
		list.clear();
		list.add(a);
		list.add(c);

		PropertyHandler.relate(base, pdm, b, a, true);
		assertEquals("1,T1(2) (was added),3", getPks(list));
		PropertyHandler.unrelate(base, pdm, b);
		assertEquals("1,T1(2) (is hidden, was added),3", getPks(list));
		// Re-adding after the same reference a revives the hidden entry, recorded as 2a1.
		PropertyHandler.relate(base, pdm, b, a, true);
		assertEquals("1,T1(2) (was added),3", getPks(list));
		assertEquals("2a1", getChangeRecordString(hist));
	
		changes = hist.collectOverallChanges();
		assertEquals(1, changes.size());
		assertEquals("insert T1(0).pdm: T1(2) after T1(1)", changes.get(0).toString());
		
		// Add Remove, re-add before the following element ...
		
		list.clear();
		list.add(a);
		list.add(c);
		
		PropertyHandler.relate(base, pdm, b, a, true);
		assertEquals("1,T1(2) (was added),3", getPks(list));
		
		PropertyHandler.unrelate(base, pdm, b);
		assertEquals("1,T1(2) (is hidden, was added),3", getPks(list));
		
		// The final list matches the previous round, but the reference is now c with after=false,
		// so the record reads 2b3 instead of 2a1.
		PropertyHandler.relate(base, pdm, b, c, false);
		assertEquals("1,T1(2) (was added),3", getPks(list));
		assertEquals("2b3", getChangeRecordString(hist));

		hist.commitTransaction();
		
		changes = hist.collectOverallChanges();
		assertEquals(1, changes.size());
		assertEquals("insert T1(0).pdm: T1(2) before T1(3)", changes.get(0).toString());
		
	}
	
	/**
	 * Relating an element that is already in the list moves it: a new "was added" entry appears at
	 * the target and the old entry is hidden in place. For example, with list 1,2, relating 2
	 * before 1 gives T1(2) added, then 1, then T1(2) hidden, recorded as 2b1.
	 */
	@Test
	public void testSingleMoveElement() throws Exception{
		
		// The same element is moved within the list
		
		initializeMetamodel();
		ModelKernelManager mgr = new ModelKernelManager();
		TypeManager tm = mgr.getTypeManager(td1);
		
		TypedElement base = tm.loadElement(0);
		PropertyList pl = (PropertyList) base.getProperty(pdm);
		List<IListEntry> list = pl.list;
		
		TypedElement a = tm.loadElement(1);
		TypedElement b = tm.loadElement(2);
		TypedElement c = tm.loadElement(3);
		
		// Move from index 1 to 0
		
		ModelHistoryManager hist = new ModelHistoryManager();
		hist.hookEventUpdateListeners();
		hist.startRelateTransaction();
		list.clear();
		list.add(a);
		list.add(b);
		
		PropertyHandler.relate(base, pdm, b, a, false);
		assertEquals("T1(2) (was added),1,T1(2) (is hidden, has an original)", getPks(list));
		assertEquals("2b1", getChangeRecordString(hist));
	
		// Move from index 0 to 1
		
		list.clear();
		list.add(a);
		list.add(b);
		
		// Moving forward works the same way: a new entry is appended after 2 and the first slot is
		// hidden, recorded as 1a2.
		PropertyHandler.relate(base, pdm, a, b, true);
		assertEquals("T1(1) (is hidden, has an original),2,T1(1) (was added)",
			getPks(list));
		assertEquals("1a2", getChangeRecordString(hist));
		
		// Move from index 2 to 0
		
		list.clear();
		list.add(a);
		list.add(b);
		list.add(c);
		
		PropertyHandler.relate(base, pdm, c, a, false);
		assertEquals("T1(3) (was added),1,2,T1(3) (is hidden, has an original)", 
			getPks(list));
		assertEquals("3b1", getChangeRecordString(hist));
		
		// Move from index 0 to 2
		
		list.clear();
		list.add(a);
		list.add(b);
		list.add(c);
		
		PropertyHandler.relate(base, pdm, a, c, true);
		assertEquals("T1(1) (is hidden, has an original),2,3,T1(1) (was added)", getPks(list));
		assertEquals("1a3", getChangeRecordString(hist));
				
	}
	
	/**
	 * Moves T1(4) several times in a 1 to 7 list and adds and removes T1(8). Intermediate
	 * positions leave hidden entries, but only the latest position is recorded. Moving back to the
	 * start position clears the record.
	 */
	@Test
	public void testMultiMove() throws Exception{
		
		// Checks changes when moving a single element several times
		
		initializeMetamodel();
		ModelKernelManager mgr = new ModelKernelManager();
		TypeManager tm = mgr.getTypeManager(td1);
		
		TypedElement base = tm.loadElement(0);
		PropertyList pl = (PropertyList) base.getProperty(pdm);
		List<IListEntry> list = pl.list;
		
		ModelHistoryManager hist = new ModelHistoryManager();
		hist.hookEventUpdateListeners();
		hist.startRelateTransaction();
		
		TypedElement a = tm.loadElement(1);
		TypedElement b = tm.loadElement(2);
		TypedElement c = tm.loadElement(3);
		TypedElement d = tm.loadElement(4);
		TypedElement e = tm.loadElement(5);
		TypedElement f = tm.loadElement(6);
		TypedElement g = tm.loadElement(7);
		TypedElement h = tm.loadElement(8);

		list.add(a);
		list.add(b);
		list.add(c);
		list.add(d);
		list.add(e);
		list.add(f);
		list.add(g);
		
		PropertyHandler.relate(base, pdm, d, c, false);
		assertEquals("1,2,T1(4) (was added),3,T1(4) (is hidden, has an original),5,6,7", getPks(list));
		
		// The second move hides the first moved entry as well. Two hidden T1(4) entries remain and
		// only 4a5 is recorded.
		PropertyHandler.relate(base, pdm, d, e, true);
		assertEquals("1,2,T1(4) (is hidden, was added),3,T1(4) (is hidden, has an original),5,T1(4) (was added),6,7"
			, getPks(list));
		assertEquals("4a5", getChangeRecordString(hist));
		
		// Inserting h before e lands it directly before 5, behind the hidden T1(4) entry. The
		// records for 8 and 4 both anchor on 5.
		PropertyHandler.relate(base, pdm, h, e, false);
		assertEquals("1,2,T1(4) (is hidden, was added),3,T1(4) (is hidden, has an original),T1(8) (was added),5,T1(4) (was added),6,7"
			, getPks(list));
		assertEquals("8b5,4a5", getChangeRecordString(hist));
		
		// Hiding the added h drops its record and leaves 4a5 unchanged.
		PropertyHandler.unrelate(base, pdm, h);
		assertEquals("1,2,T1(4) (is hidden, was added),3,T1(4) (is hidden, has an original),T1(8) (is hidden, was added),5,T1(4) (was added),6,7"
			, getPks(list));
		assertEquals("4a5", getChangeRecordString(hist));
		
		// Relating d before e revives its hidden first entry, which sits before 5 with only the
		// hidden T1(8) between them. The added entry after 5 is hidden, and no record remains.
		PropertyHandler.relate(base, pdm, d, e, false);
		assertEquals("1,2,T1(4) (is hidden, was added),3,T1(4) (has an original),T1(8) (is hidden, was added),5,T1(4) (is hidden, was added),6,7"
			, getPks(list));
		assertEquals("", getChangeRecordString(hist));
		
	}
	
	/**
	 * Builds chains of added elements inserted relative to one another and checks how the records
	 * re-anchor. When a new element lands between an added element and that element's reference,
	 * the earlier record is rewritten to point at the newcomer.
	 */
	@Test
	public void testCRChain() throws Exception{
		
		// Chains of elements inserted relative to each other
		
		initializeMetamodel();
		ModelKernelManager mgr = new ModelKernelManager();
		TypeManager tm = mgr.getTypeManager(td1);
		
		TypedElement base = tm.loadElement(0);
		PropertyList pl = (PropertyList) base.getProperty(pdm);
		List<IListEntry> list = pl.list;
		
		ModelHistoryManager hist = new ModelHistoryManager();
		hist.hookEventUpdateListeners();
		hist.startRelateTransaction();
		
		TypedElement a = tm.loadElement(1);
		TypedElement b = tm.loadElement(2);
		TypedElement c = tm.loadElement(3);
		TypedElement d = tm.loadElement(4);
		TypedElement e = tm.loadElement(5);
		TypedElement f = tm.loadElement(6);
		TypedElement g = tm.loadElement(7);
		TypedElement h = tm.loadElement(8);
		
		// Insert chain (c, d and e each inserted before f)

		list.add(a);
		list.add(b);
		list.add(f);
		
		PropertyHandler.relate(base, pdm, c, f, false);
		assertEquals("1,2,T1(3) (was added),6", getPks(list));
		assertEquals("3b6", getChangeRecordString(hist));
		
		// d lands between c and f. c's record changes from 3b6 to 3b4, while d takes 4b6.
		PropertyHandler.relate(base, pdm, d, f, false);
		assertEquals("1,2,T1(3) (was added),T1(4) (was added),6", getPks(list));
		assertEquals("4b6,3b4", getChangeRecordString(hist));
		
		// The chain extends the same way: e takes 5b6 and d is rewritten to 4b5.
		PropertyHandler.relate(base, pdm, e, f, false);
		assertEquals("1,2,T1(3) (was added),T1(4) (was added),T1(5) (was added),6", getPks(list));
		assertEquals("5b6,4b5,3b4", getChangeRecordString(hist));
		
		// g, and h below, are inserted before e and hidden again. As added entries they leave no
		// record, and the chain records are unchanged.
		PropertyHandler.relate(base, pdm, g, e, false);
		PropertyHandler.unrelate(base, pdm, g);
		assertEquals("1,2,T1(3) (was added),T1(4) (was added),T1(7) (is hidden, was added),T1(5) (was added),6", getPks(list));
		assertEquals("5b6,4b5,3b4", getChangeRecordString(hist));
		
		PropertyHandler.relate(base, pdm, h, e, false);
		PropertyHandler.unrelate(base, pdm, h);
		assertEquals("1,2,T1(3) (was added),T1(4) (was added),T1(7) (is hidden, was added),T1(8) (is hidden, was added),T1(5) (was added),6", getPks(list));
		assertEquals("5b6,4b5,3b4", getChangeRecordString(hist));
		
		// Cutting the anchor f adds [6], while 5b6 still names T1(6) as its reference.
		PropertyHandler.unrelate(base, pdm, f);
		assertEquals("1,2,T1(3) (was added),T1(4) (was added),T1(7) (is hidden, was added),T1(8) (is hidden, was added),T1(5) (was added),T1(6) (is hidden, has an original)", getPks(list));
		assertEquals("5b6,4b5,3b4,[6]", getChangeRecordString(hist));
	
		// Insert chain with an element inserted after another new element

		list.clear();
		list.add(a);
		list.add(b);
		list.add(f);
		
		PropertyHandler.relate(base, pdm, c, f, false);
		PropertyHandler.relate(base, pdm, d, f, false);
		// Inserting e after the added d turns the whole chain into after-records anchored on the
		// untracked 2: 3a2, 4a3, 5a4.
		PropertyHandler.relate(base, pdm, e, d, true);
		assertEquals("1,2,T1(3) (was added),T1(4) (was added),T1(5) (was added),6", getPks(list));
		assertEquals("3a2,4a3,5a4", getChangeRecordString(hist));
		
		// Insert chain before a new element which is removed afterwards

		list.clear();
		list.add(a);
		list.add(b);
		
		// The anchor f is itself added in this round, after 2, before the chain is built in front
		// of it and f is then hidden.
		PropertyHandler.relate(base, pdm, f, b, true);
		PropertyHandler.relate(base, pdm, c, f, false);
		PropertyHandler.relate(base, pdm, d, f, false);
		PropertyHandler.relate(base, pdm, e, f, false);
		PropertyHandler.unrelate(base, pdm, f);
		assertEquals("1,2,T1(3) (was added),T1(4) (was added),T1(5) (is hidden, was added)".equals("") ? "" : "1,2,T1(3) (was added),T1(4) (was added),T1(5) (was added),T1(6) (is hidden, was added)", getPks(list));
		// With the added anchor hidden, e, the last visible entry, keeps an after-record with no
		// reference, while 4 and 3 still chain before 5 and 4.
		assertEquals("5a,4b5,3b4", getChangeRecordString(hist));
		
		// Insert chain in backward direction before an existing element
		// which is removed afterwards
		
		list.clear();
		list.add(a);
		list.add(b);
		list.add(e);
		list.add(g);
		
		// The chain is built backwards: f before g, then d before e, then c before d. Cutting e
		// afterwards still leaves 4b5 naming the hidden T1(5), plus the cut [5].
		PropertyHandler.relate(base, pdm, f, g, false);
		PropertyHandler.relate(base, pdm, d, e, false);
		PropertyHandler.relate(base, pdm, c, d, false);
		PropertyHandler.unrelate(base, pdm, e);
		assertEquals("1,2,T1(3) (was added),T1(4) (was added),T1(5) (is hidden, has an original),T1(6) (was added),7", getPks(list));
		assertEquals("4b5,3b4,6b7,[5]", getChangeRecordString(hist));
		
		// Insert at the list start...
		
		list.clear();
		list.add(b);
		list.add(c);
		// A null reference with after=false inserts at the start and is recorded against the first
		// existing element as 1b2.
		PropertyHandler.relate(base, pdm, a, null, false);
		assertEquals("T1(1) (was added),2,3", getPks(list));
		assertEquals("1b2", getChangeRecordString(hist));

		// Remove all elements...
		
		list.clear();
		list.add(a);
		list.add(b);
		list.add(c);
		
		// Cutting every untracked entry hides all three in place and gives one cut record per
		// element.
		PropertyHandler.unrelate(base, pdm, a);
		PropertyHandler.unrelate(base, pdm, b);
		PropertyHandler.unrelate(base, pdm, c);
		
		assertEquals("T1(1) (is hidden, has an original),T1(2) (is hidden, has an original),T1(3) (is hidden, has an original)", 
			getPks(list));
		assertEquals("[1],[2],[3]", getChangeRecordString(hist));
		
		
	}
	
	/**
	 * rel12 and rel21 are each other's reverse, so setting one side updates the other, as the
	 * assertions before hooking show. Retargeting T1(1) from T2(2) to T2(3) also cuts T1(4)'s link
	 * to T2(3) and T2(2)'s link back to T1(1), which gives four events.
	 */
	@Test
	public void testReverseRelationOneToOne() throws Exception{
		
		// One-to-One relations and reverse properties
		
		initializeMetamodel();
		ModelKernelManager mgr = new ModelKernelManager();
		TypeManager tm1 = mgr.getTypeManager(td1);
		TypeManager tm2 = mgr.getTypeManager(td2);
		
		// Created here and linked through their reverse fields in both directions. Neither is
		// marked to-many, so each side holds one value.
		PropertyDefinition rel12 = new PropertyDefinition(td1, "rel12_ro", td2);
		PropertyDefinition rel21 = new PropertyDefinition(td2, "rel21_ro", td1);
		rel12.reverse = rel21;
		rel21.reverse = rel12;
		
		TypedElement te1 = tm1.loadElement(1); // T1(1)
		TypedElement te2 = tm2.loadElement(2); // T2(2)
		TypedElement te3 = tm2.loadElement(3); // T2(3)
		TypedElement te4 = tm1.loadElement(4); // T1(4)
		TypedElement te5 = tm2.loadElement(5); // T2(5)
		
		// Linked before the history is hooked, so T1(1)-T2(2) and T1(4)-T2(3) form the untracked
		// starting state.
		PropertyHandler.setFieldEntry(te1, rel12, te2);
		PropertyHandler.setFieldEntry(te4, rel12, te3);
		
		assertEquals(te1, PropertyHandler.getFieldEntry(te2, rel21));
		assertEquals(te4, PropertyHandler.getFieldEntry(te3, rel21));
		
		ModelHistoryManager hist = new ModelHistoryManager();
		hist.hookEventUpdateListeners();
		
		hist.startRelateTransaction();
		PropertyHandler.setFieldEntry(te1, rel12, te3);
		AbstractModelTransaction tr = (AbstractModelTransaction) hist.getCurrentTransaction();
		
		// Events are fetched per event class and concatenated, so the indices asserted below refer
		// to this combined list, not to one global order.
		List<AbstractHistoryEvent> eList = tr.getEvents(PropertyEvent.class);
		eList.addAll(tr.getEvents(RelationEvent.class));
		assertEquals(4, eList.size());
		
		assertEquals("TableChangeEvent.setValue.Text(T2(3).rel21_ro, T1(1))", eList.get(0).toString());
		assertEquals("TableChangeEvent.setValue.Text(T1(1).rel12_ro, T2(3))", eList.get(1).toString());
		assertEquals("TableChangeEvent.cutElement.Text(T1(4).rel12_ro, T2(3))", eList.get(2).toString());
		assertEquals("TableChangeEvent.cutElement.Text(T2(2).rel21_ro, T1(1))", eList.get(3).toString());
		
		assertEquals("T2(3) (has an original)", getPk(te1.getProperty(rel12)));
		assertEquals("T1(1) (has an original)", getPk(te3.getProperty(rel21)));
		assertEquals("T1(1) (is hidden, has an original)", getPk(te2.getProperty(rel21)));
		assertEquals("T2(3) (is hidden, has an original)", getPk(te4.getProperty(rel12)));
		// One record per changed slot: 3r for T1(1).rel12, [3] for the cut at T1(4), [1] for the
		// cut at T2(2), and 1r for T2(3).rel21.
		assertEquals("3r,[3],[1],1r", getChangeRecordString(hist));
		
		hist.commitTransaction();

		// The second transaction moves T1(1) on to T2(5). T2(3) now loses T1(1), and the slots cut
		// earlier stay hidden, so only three events arise.
		hist.startRelateTransaction();
		PropertyHandler.setFieldEntry(te1, rel12, te5);
		tr = (AbstractModelTransaction) hist.getCurrentTransaction();
		eList = tr.getEvents(PropertyEvent.class);
		eList.addAll(tr.getEvents(RelationEvent.class));
		assertEquals(3, eList.size());
		
		assertEquals("TableChangeEvent.setValue.Text(T2(5).rel21_ro, T1(1))", eList.get(0).toString());
		assertEquals("TableChangeEvent.setValue.Text(T1(1).rel12_ro, T2(5))", eList.get(1).toString());
		assertEquals("TableChangeEvent.cutElement.Text(T2(3).rel21_ro, T1(1))", eList.get(2).toString());

		// Slots that held a value before the history was hooked show "has an original". T2(5)'s
		// reverse slot was empty, so its entry shows "was added".
		assertEquals("T2(5) (has an original)", getPk(te1.getProperty(rel12)));
		assertEquals("T1(1) (is hidden, has an original)", getPk(te3.getProperty(rel21)));
		assertEquals("T1(1) (is hidden, has an original)", getPk(te2.getProperty(rel21)));
		assertEquals("T2(3) (is hidden, has an original)", getPk(te4.getProperty(rel12)));
		assertEquals("T1(1) (was added)", getPk(te5.getProperty(rel21)));
		// Records span both committed transactions: the earlier cuts remain, T2(3)'s slot adds a
		// second [1], and the set records now name 5 and 1.
		assertEquals("5r,[3],[1],[1],1r", getChangeRecordString(hist));
		
		hist.commitTransaction();
		
	}
	
	/**
	 * rel12 is to-many and rel21 to-one. Adding T2(3) to T1(1)'s list appends it and cuts it from
	 * T1(4)'s list, since T2(3)'s reverse holds one value. T2(2) stays in T1(1)'s list, so three
	 * events arise.
	 */
	@Test
	public void testReverseRelationManyToOne() throws Exception{
		
		// Many-to-One relations and reverse properties
		
		initializeMetamodel();
		ModelKernelManager mgr = new ModelKernelManager();
		TypeManager tm1 = mgr.getTypeManager(td1);
		TypeManager tm2 = mgr.getTypeManager(td2);
		
		PropertyDefinition rel12 = new PropertyDefinition(td1, "rel12_rm", td2);
		PropertyDefinition rel21 = new PropertyDefinition(td2, "rel21_ro", td1);
		rel12.reverse = rel21;
		rel21.reverse = rel12;
		// Only the T1 side is to-many, so T1 elements hold PropertyLists and T2 elements hold
		// single values.
		rel12.setToMany(true);
		
		TypedElement te1 = tm1.loadElement(1); // T1(1)
		TypedElement te2 = tm2.loadElement(2); // T2(2)
		TypedElement te3 = tm2.loadElement(3); // T2(3)
		TypedElement te4 = tm1.loadElement(4); // T1(4)
		
		TypedElement tex = tm2.loadElement(5); // T2(5)
		TypedElement tey = tm2.loadElement(6); // T2(6)
		
		// On a to-many property, setFieldEntry appends rather than replaces, as the lists [T2(5),
		// T2(2)] and [T2(6), T2(3)] show.
		PropertyHandler.setFieldEntry(te1, rel12, tex);
		PropertyHandler.setFieldEntry(te1, rel12, te2);
		
		PropertyHandler.setFieldEntry(te4, rel12, tey);
		PropertyHandler.setFieldEntry(te4, rel12, te3);
		
		assertEquals("[T2(5), T2(2)]", PropertyHandler.getRelatedAsList(te1, rel12).toString());
		assertEquals("[T2(6), T2(3)]", PropertyHandler.getRelatedAsList(te4, rel12).toString());
		
		assertEquals(te1, PropertyHandler.getFieldEntry(te2, rel21));
		assertEquals(te1, PropertyHandler.getFieldEntry(tex, rel21));
		assertEquals(te4, PropertyHandler.getFieldEntry(te3, rel21));
		assertEquals(te4, PropertyHandler.getFieldEntry(tey, rel21));
		
		ModelHistoryManager hist = new ModelHistoryManager();
		hist.hookEventUpdateListeners();
		
		hist.startRelateTransaction();
		PropertyHandler.setFieldEntry(te1, rel12, te3);
		AbstractModelTransaction tr = (AbstractModelTransaction) hist.getCurrentTransaction();
		
		List<AbstractHistoryEvent> eList = tr.getEvents(PropertyEvent.class);
		eList.addAll(tr.getEvents(RelationEvent.class));
		assertEquals(3, eList.size());
		
		assertEquals("TableChangeEvent.setValue.Text(T2(3).rel21_ro, T1(1))", eList.get(0).toString());
		assertEquals("TableChangeEvent.setValue.Text(T1(1).rel12_rm, T2(3))", eList.get(1).toString());
		assertEquals("TableChangeEvent.cutElement.Text(T1(4).rel12_rm, T2(3))", eList.get(2).toString());
		
		assertEquals("5,2,T2(3) (was added)", getPks(((PropertyList)te1.getProperty(rel12)).list));
		assertEquals("6,T2(3) (is hidden, has an original)", getPks(((PropertyList)te4.getProperty(rel12)).list));
		assertEquals("1", getPk(te2.getProperty(rel21)));
		assertEquals("T1(1) (has an original)", getPk(te3.getProperty(rel21)));
		assertEquals("1", getPk(tex.getProperty(rel21)));
		assertEquals("4", getPk(tey.getProperty(rel21)));

		// 3a2 records T2(3) appended after T2(2), [3] its cut from T1(4)'s list, and 1r the new
		// reverse value of T2(3).
		assertEquals("3a2,[3],1r", getChangeRecordString(hist));
		
		hist.commitTransaction();
		
	}
	
	/**
	 * rel12 is to-one and rel21 to-many. Retargeting T1(1) from T2(2) to T2(3) sets the to-one
	 * slot, appends T1(1) to T2(3)'s list, and hides it in T2(2)'s list, where T1(5) stays.
	 */
	@Test
	public void testReverseRelationOneToMany() throws Exception{
		
		// One-To-Many relations and reverse properties
		
		initializeMetamodel();
		ModelKernelManager mgr = new ModelKernelManager();
		TypeManager tm1 = mgr.getTypeManager(td1);
		TypeManager tm2 = mgr.getTypeManager(td2);
		
		PropertyDefinition rel12 = new PropertyDefinition(td1, "rel12_ro", td2);
		PropertyDefinition rel21 = new PropertyDefinition(td2, "rel21_rm", td1);
		rel12.reverse = rel21;
		rel21.reverse = rel12;
		rel21.setToMany(true);
		
		TypedElement te1 = tm1.loadElement(1); // T1(1)
		TypedElement te2 = tm2.loadElement(2); // T2(2)
		TypedElement te3 = tm2.loadElement(3); // T2(3)
		TypedElement tex = tm1.loadElement(5); // T1(5)
		TypedElement tey = tm1.loadElement(6); // T1(6)
		
		PropertyHandler.setFieldEntry(te1, rel12, te2);
		PropertyHandler.setFieldEntry(tex, rel12, te2);

		PropertyHandler.setFieldEntry(tey, rel12, te3);
		
		assertEquals("[T1(1), T1(5)]", PropertyHandler.getRelatedAsList(te2, rel21).toString());
		assertEquals("[T1(6)]", PropertyHandler.getRelatedAsList(te3, rel21).toString());
		
		assertEquals(te2, PropertyHandler.getFieldEntry(te1, rel12));
		assertEquals(te2, PropertyHandler.getFieldEntry(tex, rel12));
		assertEquals(te3, PropertyHandler.getFieldEntry(tey, rel12));
		
		ModelHistoryManager hist = new ModelHistoryManager();
		hist.hookEventUpdateListeners();
		
		hist.startRelateTransaction();
		PropertyHandler.setFieldEntry(te1, rel12, te3);

		AbstractModelTransaction tr = (AbstractModelTransaction) hist.getCurrentTransaction();
		
		List<AbstractHistoryEvent> eList = tr.getEvents(PropertyEvent.class);
		eList.addAll(tr.getEvents(RelationEvent.class));
		assertEquals(3, eList.size());
		
		assertEquals("TableChangeEvent.setValue.Text(T1(1).rel12_ro, T2(3))", eList.get(0).toString());
		assertEquals("TableChangeEvent.setValue.Text(T2(3).rel21_rm, T1(1))", eList.get(1).toString());
		assertEquals("TableChangeEvent.cutElement.Text(T2(2).rel21_rm, T1(1))", eList.get(2).toString());

		// The hidden T1(1) keeps its index 0 in T2(2)'s list, and T1(5) follows it.
		assertEquals("T1(1) (is hidden, has an original),5", getPks(((PropertyList)te2.getProperty(rel21)).list));
		assertEquals("6,T1(1) (was added)", getPks(((PropertyList)te3.getProperty(rel21)).list));
		assertEquals("T2(3) (has an original)", getPk(te1.getProperty(rel12)));
		assertEquals("2", getPk(tex.getProperty(rel12)));
		assertEquals("3", getPk(tey.getProperty(rel12)));
		
		// 3r is T1(1)'s new value, [1] the hidden entry in T2(2)'s list, and 1a6 the append after
		// T1(6) in T2(3)'s list.
		assertEquals("3r,[1],1a6", getChangeRecordString(hist));
		
		hist.commitTransaction();
		
	}
	
	/**
	 * Both sides are to-many, so linking T1(2) to T2(8) only appends on each side. Nothing is cut
	 * and two events arise.
	 */
	@Test
	public void testReverseRelationManyToMany() throws Exception{
		
		// Many-to-Many relations and reverse properties
		
		initializeMetamodel();
		ModelKernelManager mgr = new ModelKernelManager();
		TypeManager tm1 = mgr.getTypeManager(td1);
		TypeManager tm2 = mgr.getTypeManager(td2);
		
		PropertyDefinition rel12 = new PropertyDefinition(td1, "rel12_rm", td2);
		PropertyDefinition rel21 = new PropertyDefinition(td2, "rel21_rm", td1);
		rel12.reverse = rel21;
		rel21.reverse = rel12;
		rel12.setToMany(true);
		rel21.setToMany(true);
		
		TypedElement te1 = tm1.loadElement(1); // T1(1)
		TypedElement te2 = tm1.loadElement(2); // T1(2)
		TypedElement te3 = tm1.loadElement(3); // T1(3)
		TypedElement te4 = tm1.loadElement(4); // T1(4)
		TypedElement te5 = tm1.loadElement(5); // T1(5)

		TypedElement te6 = tm2.loadElement(6); // T2(6)
		TypedElement te7 = tm2.loadElement(7); // T2(7)
		TypedElement te8 = tm2.loadElement(8); // T2(8)
		
		PropertyHandler.setFieldEntry(te1, rel12, te6);

		PropertyHandler.setFieldEntry(te2, rel12, te6);
		PropertyHandler.setFieldEntry(te2, rel12, te7);

		PropertyHandler.setFieldEntry(te3, rel12, te7);
		
		PropertyHandler.setFieldEntry(te4, rel12, te8);
		PropertyHandler.setFieldEntry(te5, rel12, te8);
		
		assertEquals("[T2(6)]", PropertyHandler.getRelatedAsList(te1, rel12).toString());
		assertEquals("[T2(6), T2(7)]", PropertyHandler.getRelatedAsList(te2, rel12).toString());
		assertEquals("[T2(7)]", PropertyHandler.getRelatedAsList(te3, rel12).toString());
		assertEquals("[T2(8)]", PropertyHandler.getRelatedAsList(te4, rel12).toString());
		assertEquals("[T2(8)]", PropertyHandler.getRelatedAsList(te5, rel12).toString());
		
		assertEquals("[T1(1), T1(2)]", PropertyHandler.getRelatedAsList(te6, rel21).toString());
		assertEquals("[T1(2), T1(3)]", PropertyHandler.getRelatedAsList(te7, rel21).toString());
		assertEquals("[T1(4), T1(5)]", PropertyHandler.getRelatedAsList(te8, rel21).toString());
		
		ModelHistoryManager hist = new ModelHistoryManager();
		hist.hookEventUpdateListeners();
		
		hist.startRelateTransaction();
		PropertyHandler.setFieldEntry(te2, rel12, te8);
	

		AbstractModelTransaction tr = (AbstractModelTransaction) hist.getCurrentTransaction();
		
		List<AbstractHistoryEvent> eList = tr.getEvents(PropertyEvent.class);
		eList.addAll(tr.getEvents(RelationEvent.class));

		assertEquals(2, eList.size());
		assertEquals("TableChangeEvent.setValue.Text(T2(8).rel21_rm, T1(2))", eList.get(0).toString());
		assertEquals("TableChangeEvent.setValue.Text(T1(2).rel12_rm, T2(8))", eList.get(1).toString());
	
	
		// Lists that the new link does not touch still hold only untracked entries and print as
		// bare pks.
		assertEquals("6", getPks(((PropertyList)te1.getProperty(rel12)).list));
		assertEquals("6,7,T2(8) (was added)", getPks(((PropertyList)te2.getProperty(rel12)).list));
		assertEquals("7", getPks(((PropertyList)te3.getProperty(rel12)).list));
		assertEquals("8", getPks(((PropertyList)te4.getProperty(rel12)).list));
		assertEquals("8", getPks(((PropertyList)te5.getProperty(rel12)).list));

		assertEquals("1,2", getPks(((PropertyList)te6.getProperty(rel21)).list));
		assertEquals("2,3", getPks(((PropertyList)te7.getProperty(rel21)).list));
		assertEquals("4,5,T1(2) (was added)", getPks(((PropertyList)te8.getProperty(rel21)).list));

		// 8a7 is the append after T2(7) in T1(2)'s list, and 2a5 is the append after T1(5) in
		// T2(8)'s list.
		assertEquals("8a7,2a5", getChangeRecordString(hist));
		
		hist.commitTransaction();
		
	}
	
	
	
	/*
	 * PRIVATE TESTING METHODS FOLLOW THAT DEFINE PRE-DEFINED OBJECTS TO RUN 
	 * TESTS ON
	 */
	
	
	private void initializeMetamodel() throws Exception{
		
		// Adds T1 and T2 to the metamodel provided by MetaModelManager. pds1 looks up the "String"
		// type in that same metamodel, so that type must already be present there.
		MetaModel mm = new MetaModelManager().getMetaModel();
		td1 = new TypeDefinition();
		td1.setName("T1");
		td1.id=1;
		td2 = new TypeDefinition();
		td2.setName("T2");
		td2.id=2;
		mm.addType(td1);
		mm.addType(td2);
		
		// To-many relation
		pdm = new PropertyDefinition(td1, "pdm", td1);
		// Marked to-many, so base.getProperty(pdm) yields the PropertyList that the tests cast to.
		pdm.setToMany(true);	
		pdm.id = 1;
		
		// To-One relation
		pdo = new PropertyDefinition(td1, "pdo", td1);
		pdo.id = 2;
		
		// Datatype
		pds1 = new PropertyDefinition(td1, "pds1", mm.getType("String"));
		pds1.id = 3;
		
	}
	
	
	/**
	 * Condenses the items from ChangeRecordEvaluator.findChanges into the comma-separated string
	 * used by most assertions. The format is "[n]" for a cut, "nr" for a set, and "na"/"nb" plus
	 * the reference for an insert. An insert whose refNo is below zero prints no reference, as in
	 * "2a".
	 */
	private Object getChangeRecordString(ModelHistoryManager hist) {
		ChangeRecordEvaluator ev = new ChangeRecordEvaluator(hist);
		List<ModelChangeItem> items = ev.findChanges();
		StringBuilder sb = new StringBuilder();
		for(ModelChangeItem item:items) {
			if (sb.length() != 0) sb.append(",");
			// 15: cut entry "[n]", 13: set value "nr", 14: insert before/after "nb"/"na" plus reference
			if (item.changeType == 15) {
				sb.append("[" + item.relNo + "]");
			} else if (item.changeType == 13) {
				sb.append(item.relNo + "r");
			} else if (item.changeType == 14) {
				sb.append(item.relNo + (item.after?"a":"b") + (item.refNo>=0?item.refNo:""));
			}
		}
		return sb.toString();
	}
	
	/**
	 * Joins getPk of each list entry with commas in list order, hidden entries included. An empty
	 * list gives an empty string.
	 */
	private String getPks(List<IListEntry> list){
		StringBuilder sb = new StringBuilder();
		for(IListEntry entry:list){
			if(sb.length()!=0) sb.append(",");
			sb.append(getPk(entry));
		}
		return sb.toString();
	}
	
	/**
	 * Untracked entries are bare TypedElements and print only their pk. Anything else is cast to
	 * HistoryEntry and printed via its toString, or as "null" when its current value is null.
	 */
	private String getPk(IFieldEntry entry){
		if(entry instanceof TypedElement) return ((TypedElement) entry).pk+"";
		HistoryEntry he = (HistoryEntry) entry;
		if(he.current == null) return "null";
		else return he.toString();
		
	}
	
	
	
}
