/*
 * Checks how PropertyHandler reads and rewrites the backing entry list of a to-many PropertyList,
 * where each slot holds either a plain TypedElement or a HistoryEntry carrying current and
 * original values, a hidden flag and an event list. Each test builds elements through a
 * TypeManager over one TypeDefinition and writes a starting layout straight into pl.list. It then
 * calls contains, indexOf, doSetToManyEntry or doRemoveRelation. The helper getPks checks the
 * resulting slot order, and assertEntry, assertRelationEvent and assertFirstPropertyEvent check
 * individual slots. Tests that create history first hook a ModelHistoryManager's listeners and
 * open a property-set transaction before any handler call.
 */
package de.evbenia.model.elements.process;

import de.evbenia.core.notification.Notifier;
import de.evbenia.core.undo.UndoService;
import de.evbenia.model.elements.entities.IListEntry;
import de.evbenia.model.elements.entities.PropertyList;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.history.entities.HistoryEntry;
import de.evbenia.model.history.entities.events.PropertyEvent;
import de.evbenia.model.history.entities.events.RelationEvent;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

/**
 * Holds no fields; every test method builds its own type, property, elements and list, so no state
 * is carried between methods except what the static Notifier keeps.
 */
public class TestHistoryPropertyListHandling
{

	/**
	 * Starts the test by starting the undo service.
	 */
	@Before
	public void startUp()
	{
		try
		{
			UndoService undoService = new UndoService();
			// Runs before every test method, ahead of the ModelHistoryManager that some tests
			// create in their bodies.
			undoService.start();
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Clears up the test.
	 */
	@After
	public void tearDown()
	{
		// Notifier is reached statically, so its listeners outlive a single test; clearing them
		// here keeps listeners left registered by one test from reacting to the next one's
		// changes.
		Notifier.removeAllListeners();
	}

	/**
	 * Test the contains-method for to-many property-entries.
	 */
	@Test
	public void testContains()
	{
		// One TypeDefinition serves as both the owning type and the value type of the property, so
		// every loaded element can appear in the list.
		TypeDefinition td = new TypeDefinition();
		TypeManager tm = new TypeManager(td);
		// Left as declared here because contains and indexOf work on a raw list and never consult
		// the property's cardinality.
		PropertyDefinition pd = new PropertyDefinition(td, "prop", td);
		TypedElement base = tm.loadElement(0);
		TypedElement te1 = tm.loadElement(1);
		TypedElement te2 = tm.loadElement(2);
		TypedElement te3 = tm.loadElement(3);
		// Wraps te2 in a HistoryEntry for base and pd, so the list below holds te2 only
		// indirectly, inside that entry.
		HistoryEntry history = new HistoryEntry(base, pd, te2);
		PropertyList pl = new PropertyList(base, pd);
		// pl.list is the live backing list; adding to it directly bypasses PropertyHandler, which
		// lets each case start from an exact layout.
		List<IListEntry> internal = pl.list;

		// On an empty list neither a plain element nor a HistoryEntry is found.
		Assert.assertFalse(PropertyHandler.contains(internal, te2));
		Assert.assertFalse(PropertyHandler.contains(internal, history));

		// Builds the layout te1, H(te2), te3 so that te2 is present only through its HistoryEntry.
		internal.add(te1);
		internal.add(history);
		internal.add(te3);

		// <te1, H(te2), te3>
		Assert.assertTrue(PropertyHandler.contains(internal, te2));
		// The HistoryEntry instance itself is also found, so contains matches both the wrapped
		// element and the wrapper.
		Assert.assertTrue(PropertyHandler.contains(internal, history));
	}

	/**
	 * Test the indexOf-method for to-many property-entries.
	 */
	@Test
	public void testIndexOf()
	{
		TypeDefinition td = new TypeDefinition();
		TypeManager tm = new TypeManager(td);
		PropertyDefinition pd = new PropertyDefinition(td, "prop", td);
		TypedElement base = tm.loadElement(0);
		TypedElement te1 = tm.loadElement(1);
		TypedElement te2 = tm.loadElement(2);
		TypedElement te3 = tm.loadElement(3);
		HistoryEntry history = new HistoryEntry(base, pd, te2);
		PropertyList pl = new PropertyList(base, pd);
		List<IListEntry> internal = pl.list;

		internal.add(te1);
		internal.add(history);
		internal.add(te3);

		// <te1, H(te2), te3>
		Assert.assertEquals(0, PropertyHandler.indexOf(internal, te1));
		// te2 resolves to index 1 through the HistoryEntry that wraps it, the same index the entry
		// itself gets on the next line.
		Assert.assertEquals(1, PropertyHandler.indexOf(internal, te2));
		Assert.assertEquals(1, PropertyHandler.indexOf(internal, history));
		Assert.assertEquals(2, PropertyHandler.indexOf(internal, te3));
		// base was never added, so the lookup reports -1, as List.indexOf does for a missing
		// value.
		Assert.assertEquals(-1, PropertyHandler.indexOf(internal, base));
	}

	/**
	 * Test the addition of a new element to a to-many property with history.
	 */
	@Test
	public void testAddElement()
	{
		// PREPARE
		TypeDefinition td = new TypeDefinition();
		TypeManager tm = new TypeManager(td);
		PropertyDefinition pd = new PropertyDefinition(td, "prop", td);
		// Unlike the lookup tests, the property is marked to-many before base.getProperty is read
		// and cast to PropertyList.
		pd.setToMany(true);
		TypedElement base = tm.loadElement(0);
		TypedElement te1 = tm.loadElement(1);
		TypedElement te2 = tm.loadElement(2);
		TypedElement te3 = tm.loadElement(3);
		TypedElement te4 = tm.loadElement(4);
		// The manager hooks its event listeners and opens a property-set transaction with null
		// arguments before any doSetToManyEntry call, so the HistoryEntries created below collect
		// events.
		ModelHistoryManager mgr = new ModelHistoryManager();
		mgr.hookEventUpdateListeners();
		mgr.startPropSetTransaction(null, null);

		// pl and list are the same objects that getPks reads, so list.clear() between cases resets
		// the property state the next call sees.
		PropertyList pl = (PropertyList) base.getProperty(pd);
		List<IListEntry> list = pl.list;

		// --------------------------------
		// ADD NEW ENTRY TO A NULL-PROPERTY
		// --------------------------------

		// USE=FALSE REV=FALSE
		PropertyHandler.doSetToManyEntry(base, pd, te1, null, false, false);

		// Adding te1 with no old value to an empty list yields one HistoryEntry with current te1,
		// orig null, not hidden, holding a single RelationEvent of type 24.
		Assert.assertEquals("1", getPks(pl));
		assertEntry(list, 0, base, pd, te1, null, false, 1);
		assertRelationEvent(list, 0, 0, 24, false);

		// Clearing restores an empty list, so each flag combination starts from the same state.
		list.clear();

		// USE=TRUE REV=FALSE
		PropertyHandler.doSetToManyEntry(base, pd, te1, null, true, false);
		Assert.assertEquals("1", getPks(pl));
		assertEntry(list, 0, base, pd, te1, null, false, 1);
		// Across the four flag combinations on an empty list, only the first boolean flag changes
		// the result: the event's after flag follows it (false, true, false, true) while the
		// second flag leaves it unchanged.
		assertRelationEvent(list, 0, 0, 24, true);

		list.clear();

		// USE=FALSE REV=TRUE
		PropertyHandler.doSetToManyEntry(base, pd, te1, null, false, true);
		Assert.assertEquals("1", getPks(pl));
		assertEntry(list, 0, base, pd, te1, null, false, 1);
		assertRelationEvent(list, 0, 0, 24, false);

		list.clear();

		// USE=TRUE REV=TRUE
		PropertyHandler.doSetToManyEntry(base, pd, te1, null, true, true);
		Assert.assertEquals("1", getPks(pl));
		assertEntry(list, 0, base, pd, te1, null, false, 1);
		assertRelationEvent(list, 0, 0, 24, true);

		list.clear();

		// --------------------------------------------
		// REPLACE A NULL-ENTRY TO A NULL-ENTRY WITH HIST
		// --------------------------------------------

		// USE=FALSE REV=FALSE
		PropertyHandler.doSetToManyEntry(base, pd, te1, te2, false, false);
		// te2 is not in the list, so naming it as the old value still ends with a single slot
		// showing te1, like a plain add; only the pk string is checked.
		Assert.assertEquals("1", getPks(pl));

		list.clear();

		// USE=TRUE REV=FALSE
		PropertyHandler.doSetToManyEntry(base, pd, te1, te2, true, false);
		Assert.assertEquals("1", getPks(pl));

		list.clear();

		// USE=FALSE REV=TRUE
		PropertyHandler.doSetToManyEntry(base, pd, te1, te2, false, true);
		Assert.assertEquals("1", getPks(pl));

		list.clear();

		// USE=TRUE REV=TRUE
		PropertyHandler.doSetToManyEntry(base, pd, te1, te2, true, true);
		Assert.assertEquals("1", getPks(pl));

		list.clear();

		// ---------------------------------------------
		// REPLACE A NULL-HISTORY ENTRY TO A NULL ENTRY
		// ---------------------------------------------

		// USE=FALSE REV=FALSE
		PropertyHandler.doSetToManyEntry(base, pd, te1, te1, false, false);
		// Passing te1 as both new and old value on an empty list still leaves exactly one slot for
		// te1.
		Assert.assertEquals("1", getPks(pl));

		list.clear();

		// USE=TRUE REV=FALSE
		PropertyHandler.doSetToManyEntry(base, pd, te1, te1, true, false);
		Assert.assertEquals("1", getPks(pl));

		list.clear();

		// USE=FALSE REV=TRUE
		PropertyHandler.doSetToManyEntry(base, pd, te1, te1, false, true);
		Assert.assertEquals("1", getPks(pl));

		list.clear();

		// USE=TRUE REV=TRUE
		PropertyHandler.doSetToManyEntry(base, pd, te1, te1, true, true);
		Assert.assertEquals("1", getPks(pl));

		list.clear();

		// ----------------------------------------------
		// REPLACE A NON-HISTORY ENTRY TO A NULL-ENTRY
		// ---------------------------------------------

		list.add(te1);

		// USE=FALSE REV=FALSE (te1, null)
		PropertyHandler.doSetToManyEntry(base, pd, te1, null, false, false);
		// With te1 already present as a plain element and no old value, the list keeps a single
		// slot.
		Assert.assertEquals("1", getPks(pl));
		// Identity check: the slot is still the very te1 instance, not a HistoryEntry wrapping it.
		Assert.assertTrue(list.get(0) == te1);

		// USE=TRUE REV=FALSE (H(te1, null))
		PropertyHandler.doSetToManyEntry(base, pd, te1, null, true, false);
		// The list is not cleared between these four calls, so each assertion checks the state
		// accumulated by all earlier calls in this block.
		Assert.assertEquals("1", getPks(pl));

		// USE=FALSE REV=TRUE (te1, null)
		PropertyHandler.doSetToManyEntry(base, pd, te1, null, false, true);
		Assert.assertEquals("1", getPks(pl));

		// USE=TRUE REV=TRUE (H(te1, null))
		PropertyHandler.doSetToManyEntry(base, pd, te1, null, true, true);
		Assert.assertEquals("1", getPks(pl));

		// -----------------------------------------------
		// REPLACE A NON-HISTORY ENTRY TO A NON-HISTORY ENTRY
		// ---------------------------------------------

		// USE=FALSE REV=FALSE (te2 instead te1)
		PropertyHandler.doSetToManyEntry(base, pd, te1, te2, false, false);
		// New te1 is already present and old te2 is absent, so the list stays at one slot for
		// every flag combination.
		Assert.assertEquals("1", getPks(pl));

		// USE=TRUE REV=FALSE (H(te1, te2))
		PropertyHandler.doSetToManyEntry(base, pd, te1, te2, true, false);
		Assert.assertEquals("1", getPks(pl));

		// USE=FALSE REV=TRUE (te2 instead te1)
		PropertyHandler.doSetToManyEntry(base, pd, te1, te2, false, true);
		Assert.assertEquals("1", getPks(pl));

		// USE=TRUE REV=TRUE (H(te1, te2))
		PropertyHandler.doSetToManyEntry(base, pd, te1, te2, true, true);
		Assert.assertEquals("1", getPks(pl));

		// -----------------------------------------------------
		// REPLACE A NON-HISTORY ENTRY TO A NON-HISTORY ENTRY, OLD==NEW
		// ---------------------------------------------

		// USE=FALSE REV=FALSE (te1 instead te1)
		PropertyHandler.doSetToManyEntry(base, pd, te1, te1, false, false);
		Assert.assertEquals("1", getPks(pl));

		// USE=TRUE REV=FALSE (H(te1, te1))
		PropertyHandler.doSetToManyEntry(base, pd, te1, te1, true, false);
		Assert.assertEquals("1", getPks(pl));

		// USE=FALSE REV=TRUE (te1 instead te1)
		PropertyHandler.doSetToManyEntry(base, pd, te1, te1, false, true);
		Assert.assertEquals("1", getPks(pl));

		// USE=TRUE REV=TRUE (H(te1, te1))
		PropertyHandler.doSetToManyEntry(base, pd, te1, te1, true, true);
		Assert.assertEquals("1", getPks(pl));

		// Clears the list so the next block starts from a list holding only te1.
		list.clear();

		// ----------------------------------------------------------------------
		// ADD A NULL-ENTRY TO A PROPERTY WITH ONLY REGULAR ENTRIES
		// ----------------------------------------------------------------------

		list.add(te1);

		// USE=FALSE REV=FALSE
		PropertyHandler.doSetToManyEntry(base, pd, te2, te1, false, false);
		// Replacing te1 with te2 rewrites slot 0 in place: a HistoryEntry with current te2, orig
		// te1 and one event.
		Assert.assertEquals("2", getPks(pl));
		assertEntry(list, 0, base, pd, te2, te1, false, 1);
		// The first event of that slot is a PropertyEvent from te1 to te2 with useOrig set; the
		// USE=TRUE call below gives the same slot and event, so replacement in place does not
		// depend on that flag.
		assertFirstPropertyEvent(list, 0, te2, te1, true);

		list.clear();
		list.add(te1);

		// USE=TRUE REV=FALSE
		PropertyHandler.doSetToManyEntry(base, pd, te2, te1, true, false);
		Assert.assertEquals("2", getPks(pl));
		assertEntry(list, 0, base, pd, te2, te1, false, 1);
		assertFirstPropertyEvent(list, 0, te2, te1, true);

		list.clear();
		list.add(te1);

		// USE=FALSE REV=FALSE
		PropertyHandler.doSetToManyEntry(base, pd, te2, null, false, false);
		// With no old value, USE=false puts the new te2 entry in front of te1, giving "2,1", while
		// te1 stays a plain element at index 1.
		Assert.assertEquals("2,1", getPks(pl));
		assertEntry(list, 0, base, pd, te2, null, false, 1);
		assertRelationEvent(list, 0, 0, 24, false);
		Assert.assertTrue(list.get(1) instanceof TypedElement);

		list.clear();
		list.add(te1);

		// USE=TRUE REV=FALSE
		PropertyHandler.doSetToManyEntry(base, pd, te2, null, true, false);
		// USE=true appends instead: "1,2", with te1 untouched at index 0 and the new entry's
		// RelationEvent marked after=true.
		Assert.assertEquals("1,2", getPks(pl));
		Assert.assertTrue(list.get(0) instanceof TypedElement);
		assertEntry(list, 1, base, pd, te2, null, false, 1);
		assertRelationEvent(list, 1, 0, 24, true);

		// ----------------------------------
		// ADD A NULL-ENTRY TO A NON-NULL-PROPERTY
		// ----------------------------------

		list.clear();
		list.add(te1);
		list.add(te2);

		// USE=FALSE REV=FALSE
		PropertyHandler.doSetToManyEntry(base, pd, te3, null, false, false);
		// Three-element confirmation of the same rule: USE=false inserts te3 at index 0 ("3,1,2"),
		// and USE=true below appends it ("1,2,3").
		Assert.assertEquals("3,1,2", getPks(pl));
		assertEntry(list, 0, base, pd, te3, null, false, 1);
		assertRelationEvent(list, 0, 0, 24, false);
		Assert.assertTrue(list.get(1) instanceof TypedElement);
		Assert.assertTrue(list.get(2) instanceof TypedElement);

		list.clear();
		list.add(te1);
		list.add(te2);

		// USE=TRUE REV=FALSE (<te1, te2, realnull>)
		PropertyHandler.doSetToManyEntry(base, pd, te3, null, true, false);
		Assert.assertEquals("1,2,3", getPks(pl));
		Assert.assertTrue(list.get(0) instanceof TypedElement);
		Assert.assertTrue(list.get(1) instanceof TypedElement);
		assertEntry(list, 2, base, pd, te3, null, false, 1);
		assertRelationEvent(list, 2, 0, 24, true);

		// ------------------------------------------
		// ADD/REMOVE TO PROPERTY WITH ONLY a REGULAR ENTRIES
		// -------------------------------------------

		TypedElement te5 = tm.loadElement(5);
		// Rebuilds a list of three plain elements; the following calls all pass REV=true.
		list.clear();
		list.add(te1);
		list.add(te2);
		list.add(te3);

		// USE=FALSE REV=TRUE
		PropertyHandler.doSetToManyEntry(base, pd, te4, te5, false, true);
		// te5 is not in the list, so the old value matches nothing and te4 lands at the front as a
		// plain USE=false add would: "4,1,2,3".
		Assert.assertEquals("4,1,2,3", getPks(pl));

		list.clear();
		list.add(te1);
		list.add(te2);
		list.add(te3);
		list.add(te4);

		// USE=FALSE REV=TRUE
		PropertyHandler.doSetToManyEntry(base, pd, te5, te1, false, true);
		// te1 is present as the old value but is not replaced: the new te5 entry is inserted just
		// before it, so te1 keeps its slot and the list grows to five.
		Assert.assertEquals("5,1,2,3,4", getPks(pl));

		// Drops the entry just inserted, restoring the plain te1..te4 layout for the next
		// placement.
		list.remove(0);

		// USE=FALSE REV=TRUE
		PropertyHandler.doSetToManyEntry(base, pd, te5, te2, false, true);
		// Trace of the placement rule: before the call the list is te1,te2,te3,te4; te2 sits at
		// index 1, so te5 is inserted at index 1 and the pk string becomes "1,5,2,3,4".
		Assert.assertEquals("1,5,2,3,4", getPks(pl));
		Assert.assertTrue(list.get(0) instanceof TypedElement);
		// The inserted slot is a fresh HistoryEntry with orig null and one RelationEvent of type
		// 24 marked after=false.
		assertEntry(list, 1, base, pd, te5, null, false, 1);
		assertRelationEvent(list, 1, 0, 24, false);
		Assert.assertTrue(list.get(2) instanceof TypedElement);

		list.remove(1);

		// USE=FALSE REV=TRUE
		PropertyHandler.doSetToManyEntry(base, pd, te5, te3, false, true);
		// Same rule with te3 at index 2: te5 goes to index 2, ahead of te3.
		Assert.assertEquals("1,2,5,3,4", getPks(pl));

		list.remove(2);

		// USE=FALSE REV=TRUE
		PropertyHandler.doSetToManyEntry(base, pd, te5, te4, false, true);
		Assert.assertEquals("1,2,3,5,4", getPks(pl));

		list.remove(3);

		list.clear();
		list.add(te1);
		list.add(te2);
		list.add(te3);

		// USE=TRUE REV=TRUE
		PropertyHandler.doSetToManyEntry(base, pd, te4, te5, true, true);
		// USE=true with an absent old value appends at the end, giving "1,2,3,4" with an
		// after=true event on the new slot.
		Assert.assertEquals("1,2,3,4", getPks(pl));
		assertEntry(list, 3, base, pd, te4, null, false, 1);
		assertRelationEvent(list, 3, 0, 24, true);

		// USE=TRUE REV=TRUE <te1,t5,te2,te3,te4>
		PropertyHandler.doSetToManyEntry(base, pd, te5, te1, true, true);
		// With USE=true the new entry goes just after the old value: te1 sits at index 0, so te5
		// lands at index 1 and te1 stays a plain element.
		Assert.assertEquals("1,5,2,3,4", getPks(pl));
		Assert.assertTrue(list.get(0) instanceof TypedElement);
		assertEntry(list, 1, base, pd, te5, null, false, 1);
		assertRelationEvent(list, 1, 0, 24, true);
		Assert.assertTrue(list.get(2) instanceof TypedElement);

		// Removes the te5 entry again so each placement below starts from te1,te2,te3 and the
		// HistoryEntry for te4.
		list.remove(1);

		// USE=TRUE REV=TRUE
		PropertyHandler.doSetToManyEntry(base, pd, te5, te2, true, true);
		Assert.assertEquals("1,2,5,3,4", getPks(pl));

		list.remove(2);

		// USE=TRUE REV=TRUE
		PropertyHandler.doSetToManyEntry(base, pd, te5, te3, true, true);
		Assert.assertEquals("1,2,3,5,4", getPks(pl));

		list.remove(3);

		// USE=TRUE REV=TRUE
		PropertyHandler.doSetToManyEntry(base, pd, te5, te4, true, true);
		// te4 is present only through the HistoryEntry at index 3, and te5 is still placed right
		// after it, so the old value is found through its wrapper as well.
		Assert.assertEquals("1,2,3,4,5", getPks(pl));

		list.clear();
		list.add(te1);
		list.add(te2);
		list.add(te3);
		list.add(te4);

		// ----------------------------------------------------------------------
		// REPLACING/REMOVING ELEMENTS TO A PROPERTY WITH ONLY REGULAR ENTRIES
		// ----------------------------------------------------------------------

		// REMOVE BY REPLACING WITH NULL
		// USE=FALSE REV=FALSE
		PropertyHandler.doSetToManyEntry(base, pd, te4, te5, false, false);
		// The new value te4 is already in the list and the old value te5 is absent, so nothing
		// changes.
		Assert.assertEquals("1,2,3,4", getPks(pl));

		// All four slots remain plain elements; the call above wrapped none of them in a
		// HistoryEntry.
		Assert.assertTrue(list.get(0) instanceof TypedElement);
		Assert.assertTrue(list.get(1) instanceof TypedElement);
		Assert.assertTrue(list.get(2) instanceof TypedElement);
		Assert.assertTrue(list.get(3) instanceof TypedElement);

		// REPLACE(FIRST ITEM)
		// USE=FALSE REV=FALSE
		PropertyHandler.doSetToManyEntry(base, pd, te5, te1, false, false);
		// Replacing the first element rewrites slot 0 in place as H(te5, orig te1) with a
		// PropertyEvent from te1 to te5.
		Assert.assertEquals("5,2,3,4", getPks(pl));
		assertEntry(list, 0, base, pd, te5, te1, false, 1);
		assertFirstPropertyEvent(list, 0, te5, te1, true);

		// REPLACE(MIDDLE ITEM)
		// USE=FALSE REV=FALSE
		PropertyHandler.doSetToManyEntry(base, pd, te1, te2, false, false);
		// te1 is no longer in the list after the previous replacement, so it can replace te2 in
		// place at index 1 instead of being treated as a move.
		Assert.assertEquals("5,1,3,4", getPks(pl));
		assertEntry(list, 1, base, pd, te1, te2, false, 1);
		assertFirstPropertyEvent(list, 1, te1, te2, true);

		// REPLACE(LAST ITEM)
		// USE=FALSE REV=FALSE
		PropertyHandler.doSetToManyEntry(base, pd, te2, te3, false, false);
		Assert.assertEquals("5,1,2,4", getPks(pl));

		// REPLACE(TO LAST ITEM)
		// USE=FALSE REV=FALSE
		PropertyHandler.doSetToManyEntry(base, pd, te3, te4, false, false);
		Assert.assertEquals("5,1,2,3", getPks(pl));

		list.clear();
		list.add(te1);
		list.add(te2);
		list.add(te3);
		list.add(te4);

		// REMOVE BY REPLACING WITH NULL -> NULL = H(te4, null)
		// USE=TRUE REV=FALSE
		PropertyHandler.doSetToManyEntry(base, pd, te4, te5, true, false);
		// USE=true gives the same pk strings as the USE=false sequence above for every
		// replacement, so in-place replacement does not depend on that flag.
		Assert.assertEquals("1,2,3,4", getPks(pl));

		// REPLACE(FIRST ITEM)
		// USE=TRUE REV=FALSE
		PropertyHandler.doSetToManyEntry(base, pd, te5, te1, true, false);
		Assert.assertEquals("5,2,3,4", getPks(pl));
		assertEntry(list, 0, base, pd, te5, te1, false, 1);
		assertFirstPropertyEvent(list, 0, te5, te1, true);

		// REPLACE(MIDDLE ITEM)
		// USE=TRUE REV=FALSE
		PropertyHandler.doSetToManyEntry(base, pd, te1, te2, true, false);
		Assert.assertEquals("5,1,3,4", getPks(pl));

		// REPLACE(LAST ITEM)
		// USE=TRUE REV=FALSE
		PropertyHandler.doSetToManyEntry(base, pd, te2, te3, true, false);
		Assert.assertEquals("5,1,2,4", getPks(pl));
		assertEntry(list, 2, base, pd, te2, te3, false, 1);
		assertFirstPropertyEvent(list, 2, te2, te3, true);

		// REPLACE(TO LAST ITEM)
		// USE=TRUE REV=FALSE
		PropertyHandler.doSetToManyEntry(base, pd, te3, te4, true, false);
		Assert.assertEquals("5,1,2,3", getPks(pl));

		list.clear();
		list.add(te1);
		list.add(te2);
		list.add(te3);
		list.add(te4);

		// REMOVE BY REPLACING WITH NULL -> NULL = H(null, te4)
		// USE=FALSE REV=FALSE
		PropertyHandler.doSetToManyEntry(base, pd, te4, te1, false, false);
		// The new value te4 is already at the end and the old value te1 is at index 0: a new te4
		// entry is inserted before te1 and te4's former slot stays as a hidden entry, giving
		// "4,1,2,3,hidden"; te1 still shows in the pk string.
		Assert.assertEquals("4,1,2,3,hidden", getPks(pl));
		assertEntry(list, 0, base, pd, te4, null, false, 1);
		// The hidden slot keeps te4 as both current and original value and holds one RelationEvent
		// of type 26.
		assertEntry(list, 4, base, pd, te4, te4, true, 1);
		assertRelationEvent(list, 4, 0, 26, false);

		// REPLACE(FIRST ITEM)
		// USE=FALSE REV=FALSE
		PropertyHandler.doSetToManyEntry(base, pd, te4, te2, false, false);
		// Moving te4 again turns the front entry into a hidden slot and inserts a fresh te4 entry
		// before te2, so hidden slots accumulate rather than being dropped.
		Assert.assertEquals("hidden,1,4,2,3,hidden", getPks(pl));

		// REPLACE(MIDDLE ITEM)
		// USE=FALSE REV=FALSE
		PropertyHandler.doSetToManyEntry(base, pd, te4, te3, false, false);
		// After a third move there are three hidden slots; the entry at index 2 is the one added
		// in the previous step and then hidden.
		Assert.assertEquals("hidden,1,hidden,2,4,3,hidden", getPks(pl));

		// That slot records two events in order: the type 24 event from when it was added, then a
		// type 26 event from when it was hidden.
		assertEntry(list, 2, base, pd, te4, null, true, 2);
		assertRelationEvent(list, 2, 0, 24, false);
		assertRelationEvent(list, 2, 1, 26, false);

		// The newest te4 entry, before te3, again carries just one type 24 event.
		assertEntry(list, 4, base, pd, te4, null, false, 1);
		assertRelationEvent(list, 4, 0, 24, false);

		// REPLACE(LAST ITEM)
		// USE=FALSE REV=FALSE
		PropertyHandler.doSetToManyEntry(base, pd, te1, te1, false, false);
		// Passing the same element as new and old value leaves the list exactly as it was, whether
		// or not that element sits in a plain slot or a HistoryEntry.
		Assert.assertEquals("hidden,1,hidden,2,4,3,hidden", getPks(pl));

		// REPLACE(LAST ITEM)
		// USE=FALSE REV=FALSE
		PropertyHandler.doSetToManyEntry(base, pd, te2, te2, false, false);
		Assert.assertEquals("hidden,1,hidden,2,4,3,hidden", getPks(pl));

		// REPLACE(LAST ITEM)
		// USE=FALSE REV=FALSE
		PropertyHandler.doSetToManyEntry(base, pd, te3, te3, false, false);
		Assert.assertEquals("hidden,1,hidden,2,4,3,hidden", getPks(pl));

		// REPLACE(LAST ITEM)
		// USE=FALSE REV=FALSE
		PropertyHandler.doSetToManyEntry(base, pd, te4, te4, false, false);
		Assert.assertEquals("hidden,1,hidden,2,4,3,hidden", getPks(pl));

		list.clear();
		list.add(te1);
		list.add(te2);
		list.add(te3);
		list.add(te4);

		// REMOVE BY REPLACING WITH NULL -> NULL = H(null, te4)
		// USE=TRUE REV=FALSE
		PropertyHandler.doSetToManyEntry(base, pd, te4, te1, true, false);
		// With USE=true the moved te4 goes after te1 instead of before it, and its former slot is
		// again left hidden: "1,4,2,3,hidden".
		Assert.assertEquals("1,4,2,3,hidden", getPks(pl));

		// REPLACE(FIRST ITEM)
		// USE=TRUE REV=FALSE
		PropertyHandler.doSetToManyEntry(base, pd, te4, te2, true, false);
		Assert.assertEquals("1,hidden,2,4,3,hidden", getPks(pl));

		// REPLACE(MIDDLE ITEM)
		// USE=TRUE REV=FALSE
		PropertyHandler.doSetToManyEntry(base, pd, te4, te3, true, false);
		// Here the pk string shows six slots, not seven: once te4 is placed after te3, the earlier
		// trailing hidden slot no longer appears, unlike the USE=false sequence above.
		Assert.assertEquals("1,hidden,2,hidden,3,4", getPks(pl));

		// REPLACE(LAST ITEM)
		// USE=TRUE REV=FALSE
		PropertyHandler.doSetToManyEntry(base, pd, te1, te1, true, false);
		Assert.assertEquals("1,hidden,2,hidden,3,4", getPks(pl));

		// REPLACE(LAST ITEM)
		// USE=TRUE REV=FALSE
		PropertyHandler.doSetToManyEntry(base, pd, te2, te2, true, false);
		Assert.assertEquals("1,hidden,2,hidden,3,4", getPks(pl));

		// REPLACE(LAST ITEM)
		// USE=TRUE REV=FALSE
		PropertyHandler.doSetToManyEntry(base, pd, te3, te3, true, false);
		Assert.assertEquals("1,hidden,2,hidden,3,4", getPks(pl));

		// REPLACE(LAST ITEM)
		// USE=TRUE REV=FALSE
		PropertyHandler.doSetToManyEntry(base, pd, te4, te4, true, false);
		Assert.assertEquals("1,hidden,2,hidden,3,4", getPks(pl));

		list.clear();
		list.add(te1);
		list.add(te2);
		list.add(te3);
		list.add(te4);

		// REMOVE BY REPLACING WITH NULL -> NULL = te4
		// USE=FALSE REV=TRUE
		PropertyHandler.doSetToManyEntry(base, pd, te4, te1, false, true);
		// With REV=true and USE=false every pk string matches the REV=false, USE=false sequence,
		// so the second flag changes nothing in these move cases.
		Assert.assertEquals("4,1,2,3,hidden", getPks(pl));

		// REPLACE(FIRST ITEM)
		// USE=FALSE REV=TRUE
		PropertyHandler.doSetToManyEntry(base, pd, te4, te2, false, true);
		Assert.assertEquals("hidden,1,4,2,3,hidden", getPks(pl));

		// REPLACE(MIDDLE ITEM)
		// USE=FALSE REV=TRUE
		PropertyHandler.doSetToManyEntry(base, pd, te4, te3, false, true);
		Assert.assertEquals("hidden,1,hidden,2,4,3,hidden", getPks(pl));

		// REPLACE(LAST ITEM)
		// USE=FALSE REV=TRUE
		PropertyHandler.doSetToManyEntry(base, pd, te1, te1, false, true);
		Assert.assertEquals("hidden,1,hidden,2,4,3,hidden", getPks(pl));

		// REPLACE(LAST ITEM)
		// USE=FALSE REV=TRUE
		PropertyHandler.doSetToManyEntry(base, pd, te2, te2, false, true);
		Assert.assertEquals("hidden,1,hidden,2,4,3,hidden", getPks(pl));

		// REPLACE(LAST ITEM)
		// USE=FALSE REV=TRUE
		PropertyHandler.doSetToManyEntry(base, pd, te3, te3, false, true);
		Assert.assertEquals("hidden,1,hidden,2,4,3,hidden", getPks(pl));

		// REPLACE(LAST ITEM)
		// USE=FALSE REV=TRUE
		PropertyHandler.doSetToManyEntry(base, pd, te4, te4, false, true);
		Assert.assertEquals("hidden,1,hidden,2,4,3,hidden", getPks(pl));

		list.clear();
		list.add(te1);
		list.add(te2);
		list.add(te3);
		list.add(te4);

		// REMOVE BY REPLACING WITH NULL -> NULL = te4
		// USE=TRUE REV=TRUE
		PropertyHandler.doSetToManyEntry(base, pd, te4, te1, true, true);
		// Likewise USE=true with REV=true reproduces the USE=true, REV=false strings step for
		// step.
		Assert.assertEquals("1,4,2,3,hidden", getPks(pl));

		// REPLACE(FIRST ITEM)
		// USE=TRUE REV=TRUE
		PropertyHandler.doSetToManyEntry(base, pd, te4, te2, true, true);
		Assert.assertEquals("1,hidden,2,4,3,hidden", getPks(pl));

		// REPLACE(MIDDLE ITEM)
		// USE=TRUE REV=TRUE
		PropertyHandler.doSetToManyEntry(base, pd, te4, te3, true, true);
		Assert.assertEquals("1,hidden,2,hidden,3,4", getPks(pl));

		// REPLACE(LAST ITEM)
		// USE=TRUE REV=TRUE
		PropertyHandler.doSetToManyEntry(base, pd, te1, te1, true, true);
		Assert.assertEquals("1,hidden,2,hidden,3,4", getPks(pl));

		// REPLACE(LAST ITEM)
		// USE=TRUE REV=TRUE
		PropertyHandler.doSetToManyEntry(base, pd, te2, te2, true, true);
		Assert.assertEquals("1,hidden,2,hidden,3,4", getPks(pl));

		// REPLACE(LAST ITEM)
		// USE=TRUE REV=TRUE
		PropertyHandler.doSetToManyEntry(base, pd, te3, te3, true, true);
		Assert.assertEquals("1,hidden,2,hidden,3,4", getPks(pl));

		// REPLACE(LAST ITEM)
		// USE=TRUE REV=TRUE
		PropertyHandler.doSetToManyEntry(base, pd, te4, te4, true, true);
		Assert.assertEquals("1,hidden,2,hidden,3,4", getPks(pl));

		// Empties the list for the null-value cases.
		list.clear();

		// -----------------------------------------------
		// NULL-OPERATIONS
		// -----------------------------------------------

		// all setminus for Adding
		PropertyHandler.doSetToManyEntry(base, pd, null, null, false, false);
		// A null new value adds nothing for any flag combination.
		PropertyHandler.doSetToManyEntry(base, pd, null, null, true, false);
		PropertyHandler.doSetToManyEntry(base, pd, null, null, false, true);
		PropertyHandler.doSetToManyEntry(base, pd, null, null, true, true);
		// The empty list stays empty, so getPks returns "".
		Assert.assertEquals("", getPks(pl));

		// all setminus for Adding
		PropertyHandler.doSetToManyEntry(base, pd, null, te1, false, false);
		PropertyHandler.doSetToManyEntry(base, pd, null, te1, true, false);
		PropertyHandler.doSetToManyEntry(base, pd, null, te1, false, true);
		PropertyHandler.doSetToManyEntry(base, pd, null, te1, true, true);
		// Naming te1 as the old value does not change that, even though te1 is absent.
		Assert.assertEquals("", getPks(pl));

		// Add items
		list.add(te1);

		// all setminus for Adding
		PropertyHandler.doSetToManyEntry(base, pd, null, null, false, false);
		PropertyHandler.doSetToManyEntry(base, pd, null, null, true, false);
		PropertyHandler.doSetToManyEntry(base, pd, null, null, false, true);
		PropertyHandler.doSetToManyEntry(base, pd, null, null, true, true);
		// With te1 present, null new values leave it in place.
		Assert.assertEquals("1", getPks(pl));

		// all setminus for Adding
		PropertyHandler.doSetToManyEntry(base, pd, null, te1, false, false);
		PropertyHandler.doSetToManyEntry(base, pd, null, te1, true, false);
		PropertyHandler.doSetToManyEntry(base, pd, null, te1, false, true);
		PropertyHandler.doSetToManyEntry(base, pd, null, te1, true, true);
		// Even with te1 named as the old value, a null new value neither removes nor wraps te1.
		Assert.assertEquals("1", getPks(pl));

		list.add(te2);

		// all setminus for Adding
		PropertyHandler.doSetToManyEntry(base, pd, null, null, false, false);
		PropertyHandler.doSetToManyEntry(base, pd, null, null, true, false);
		PropertyHandler.doSetToManyEntry(base, pd, null, null, false, true);
		PropertyHandler.doSetToManyEntry(base, pd, null, null, true, true);
		// A second plain element is also left untouched by null new values.
		Assert.assertEquals("1,2", getPks(pl));

		// all setminus for Adding
		PropertyHandler.doSetToManyEntry(base, pd, null, te1, false, false);
		PropertyHandler.doSetToManyEntry(base, pd, null, te1, true, false);
		PropertyHandler.doSetToManyEntry(base, pd, null, te1, false, true);
		PropertyHandler.doSetToManyEntry(base, pd, null, te1, true, true);
		Assert.assertEquals("1,2", getPks(pl));
	}

	/**
	 * Test addition of element to a to-many property where a hidden reference is set.
	 * @throws Exception if something unexpected happens.
	 */
	@Test
	public void testAddWithHiddenReference() throws Exception
	{
		// PREPARE
		TypeDefinition td = new TypeDefinition();
		TypeManager tm = new TypeManager(td);
		PropertyDefinition pd = new PropertyDefinition(td, "prop", td);
		pd.setToMany(true);
		TypedElement base = tm.loadElement(0);
		TypedElement te1 = tm.loadElement(1);
		TypedElement te2 = tm.loadElement(2);
		TypedElement te3 = tm.loadElement(3);
		TypedElement te4 = tm.loadElement(4);
		ModelHistoryManager mgr = new ModelHistoryManager();
		mgr.hookEventUpdateListeners();
		mgr.startPropSetTransaction(null, null);

		PropertyList pl = (PropertyList) base.getProperty(pd);
		List<IListEntry> list = pl.list;

		list.clear();
		list.add(te1);
		list.add(te2);
		list.add(te3);

		// Removing te2 from the middle keeps its slot as a hidden entry rather than deleting it,
		// so positions of te1 and te3 are unchanged.
		PropertyHandler.doRemoveRelation(base, pd, te2);
		Assert.assertEquals("1,hidden,3", getPks(pl));
		// The hidden slot holds te2 as both current and original value, with one RelationEvent of
		// type 26 marked after=false.
		assertEntry(list, 1, base, pd, te2, te2, true, 1);
		assertRelationEvent(list, 1, 0, 26, false);

		// te2 now exists only in the hidden slot; with USE=true te4 is still placed directly after
		// it, and the hidden slot itself stays unchanged.
		PropertyHandler.doSetToManyEntry(base, pd, te4, te2, true, false);
		Assert.assertEquals("1,hidden,4,3", getPks(pl));
		assertEntry(list, 1, base, pd, te2, te2, true, 1);
		assertEntry(list, 2, base, pd, te4, null, false, 1);
		// The new te4 slot records event type 23 with after=true, where additions next to a
		// visible old value above recorded type 24.
		assertRelationEvent(list, 2, 0, 23, true);

		list.clear();
		list.add(te1);
		list.add(te2);
		list.add(te3);

		// te1 is already at index 0, so it is moved rather than copied: its former slot becomes
		// hidden and a te1 entry is inserted after te2, while te2 keeps its slot.
		PropertyHandler.doSetToManyEntry(base, pd, te1, te2, true, false);
		Assert.assertEquals("hidden,2,1,3", getPks(pl));

		// te4 is not yet in the list, so it replaces the visible te1 entry in place and no new
		// hidden slot appears: "hidden,2,4,3".
		PropertyHandler.doSetToManyEntry(base, pd, te4, te1, true, false);
		Assert.assertEquals("hidden,2,4,3", getPks(pl));
	}

	/**
	 * Renders the backing list as a comma-separated string of slots, so a whole layout can be
	 * checked with one string comparison; an empty list yields "".
	 */
	private String getPks(PropertyList pl)
	{
		List<IListEntry> list = pl.list;
		StringBuilder sb = new StringBuilder();
		for(IListEntry entry : list)
		{
			// A separator is written before every slot except the first, so "1,2" never gets a
			// leading or trailing comma.
			if(sb.length() != 0)
			{
				sb.append(",");
			}
			// A plain element contributes its pk directly.
			if(entry instanceof TypedElement)
			{
				sb.append(((TypedElement) entry).pk);
			}
			else
			{
				// Each HistoryEntry in these tests wraps a TypedElement or null, so the cast of
				// getValue holds for them.
				TypedElement currentElement = (TypedElement) ((HistoryEntry) entry).getValue();
				// A hidden entry prints "hidden" whatever value it holds, which is why the strings
				// above cannot tell hidden slots apart.
				if(((HistoryEntry) entry).hidden)
				{
					sb.append("hidden");
				}
				else
				{
					// A visible entry with no current value prints "null"; none of the expected
					// strings above contain it.
					if(currentElement == null)
					{
						sb.append("null");
					}
					else
					{
						sb.append(currentElement.pk);
					}
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Checks every field of the HistoryEntry at index by identity, not equals; note currentValue
	 * comes before origValue, matching the call sites that pass the current element first.
	 */
	private void assertEntry(List<IListEntry> list, int index, TypedElement te, PropertyDefinition pd,
			TypedElement currentValue, Object origValue,
			boolean hidden, int size)
	{
		// The cast fails with ClassCastException, not an assertion failure, if the slot still
		// holds a plain element.
		HistoryEntry entry = (HistoryEntry) list.get(index);

		// Each message includes the actual value, so a failing check shows what was found.
		Assert.assertTrue("te is " + entry.te, entry.te == te);
		Assert.assertTrue("pd is " + entry.pd, entry.pd == pd);
		Assert.assertTrue("orig is " + entry.orig, entry.orig == origValue);
		Assert.assertTrue("curr is " + entry.current, entry.current == currentValue);
		Assert.assertTrue("hidden is " + entry.hidden, entry.hidden == hidden);
		// The event count must match exactly, so an extra event from a repeated call also fails
		// here.
		Assert.assertTrue("size is " + entry.events.size(), entry.events.size() == size);
	}

	/**
	 * lindex selects the list slot and eindex the position in that slot's events, checking the
	 * event's type code and after flag.
	 */
	private void assertRelationEvent(List<IListEntry> list, int lindex, int eindex, int type, boolean after)
	{
		HistoryEntry entry = (HistoryEntry) list.get(lindex);
		// Fails with ClassCastException if the chosen event is not a RelationEvent, and with an
		// index error if the slot has fewer events.
		RelationEvent event = (RelationEvent) entry.events.get(eindex);

		Assert.assertTrue("type is " + event.type, event.type == type);
		Assert.assertTrue("after is " + event.after, event.after == after);
	}

	/**
	 * Reads only the first event of the slot and requires it to be a PropertyEvent with the given
	 * values and useOrig flag.
	 */
	private void assertFirstPropertyEvent(List<IListEntry> list, int index, Object newValue, Object oldValue,
			boolean useOrig)
	{
		HistoryEntry entry = (HistoryEntry) list.get(index);

		// iterator().next() throws NoSuchElementException when the slot has no events at all.
		PropertyEvent event = (PropertyEvent) entry.events.iterator().next();

		Assert.assertTrue("is " + event.newValue, event.newValue == newValue);
		Assert.assertTrue("is " + event.oldValue, event.oldValue == oldValue);
		Assert.assertTrue("is " + event.useOrig, event.useOrig == useOrig);
	}
}
