/*
 * Checks that ChangeRecordUpdater applies set-property items (change type 13) to base-typed
 * properties of loaded elements. It also checks how such applied values interact with pending
 * local history. Each test builds a fresh environment in which five components are registered, all
 * are initialized, and only then are all started. Each test also builds a metamodel with types T1
 * (id 1) and T2 (id 2), a pair of reverse associations, and an Integer property pdi2 (id 3). The
 * first test checks values, the dirty flag and that applied items leave no outstanding changes.
 * The second checks that a remote value under local edits becomes the entry's orig, is restored by
 * undo and is installed by a commit.
 */
package de.evbenia.model.elements.persistence;

import de.evbenia.core.notification.Notifier;
import de.evbenia.core.undo.UndoService;
import de.evbenia.core.utils.DateUtil;
import de.evbenia.environment.Environment;
import de.evbenia.environment.IApplicationComponent;
import de.evbenia.environment.TestEnvironment;
import de.evbenia.model.elements.entities.BooleanElement;
import de.evbenia.model.elements.entities.DateElement;
import de.evbenia.model.elements.entities.DecimalElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.elements.entities.StringElement;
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
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.variables.process.VariablesManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestApplyChangeRecords_BaseProps {

	private MetaModel mm;
	private TypeDefinition td1, td2;
	private PropertyDefinition pd12, pd21, pdi2;
	
	
	@Before
	public void startUp(){
		// A failing UndoService start is ignored, so the tests run either way.
		try {
			new UndoService().start();
		} catch (Exception ce) {
			// not relevant in test context
		}
	}

	@After
	public void tearDown(){
		// All Notifier listeners are cleared after each test, so listeners added in one test are
		// not still registered in the next.
		Notifier.removeAllListeners();
	}

	@Test
	public void testBasePropertyChange() throws Exception{
		Environment env = TestEnvironment.getInstance();
		initializeEnvironment(env);
		createMetaModel(env);
		
		// Extra T2 properties get ids 4 to 7, after pdi2's 3, and each item's pdNo refers to these
		// ids.
		PropertyDefinition pds = new PropertyDefinition(td2,"pds",BaseTypeFactory.getStringType());
		pds.id = 4;
		PropertyDefinition pdd = new PropertyDefinition(td2,"pdd",BaseTypeFactory.getDecimalType());
		pdd.id = 5;
		PropertyDefinition pdb = new PropertyDefinition(td2,"pdb",BaseTypeFactory.getBooleanType());
		pdb.id = 6;
		PropertyDefinition pdt = new PropertyDefinition(td2,"pdt",BaseTypeFactory.getDateType());
		pdt.id = 7;

		ModelKernelManager kmgr = (ModelKernelManager)env.getComponent("KernelManager");
		TypeManager tm2 = kmgr.getTypeManager(td2);
		// The element with key 2 is the target of every item, since each uses teNo 2.
		TypedElement te2 = tm2.loadElement(2);

		ModelHistoryManager hmgr = (ModelHistoryManager)env.getComponent("HistoryManager");

		/////////////////////////////////////////////
		hmgr.hookEventUpdateListeners();
		// Each item targets T2 element 2 (tdNo and teNo), names the property by pdNo and carries
		// the new value in entry.
		ModelChangeItem item = new ModelChangeItem(mm);
		item.changeType = 13;
		item.tdNo = td2.id;
		item.teNo = 2;
		item.pdNo = pds.id;
		item.entry = new StringElement("test");

		ChangeRecordUpdater updater = new ChangeRecordUpdater(kmgr);
		updater.applyChangeItem(item);

		Assert.assertEquals("test", te2.getProperty(pds).getValue());		
		// Applying an item marks the type manager dirty, which is what makes TablesSaver rewrite
		// its table on the next save.
		Assert.assertTrue(tm2.isDirty());

		/////////////////////////////////////////////
		item = new ModelChangeItem(mm);
		item.changeType = 13;
		item.tdNo = td2.id;
		item.teNo = 2;
		item.pdNo = pdi2.id;
		item.entry = new IntegerElement(5);

		updater.applyChangeItem(item);

		Assert.assertEquals(5, te2.getProperty(pdi2).getValue());		

		/////////////////////////////////////////////
		item = new ModelChangeItem(mm);
		item.changeType = 13;
		item.tdNo = td2.id;
		item.teNo = 2;
		item.pdNo = pdd.id;
		item.entry = new DecimalElement(2.3);

		updater.applyChangeItem(item);

		Assert.assertEquals(2.3, te2.getProperty(pdd).getValue());		

		
		/////////////////////////////////////////////
		item = new ModelChangeItem(mm);
		item.changeType = 13;
		item.tdNo = td2.id;
		item.teNo = 2;
		item.pdNo = pdb.id;
		item.entry = new BooleanElement(true);

		updater.applyChangeItem(item);

		Assert.assertEquals(true, te2.getProperty(pdb).getValue());		

		
		/////////////////////////////////////////////
		item = new ModelChangeItem(mm);
		item.changeType = 13;
		item.tdNo = td2.id;
		item.teNo = 2;
		item.pdNo = pdt.id;
		item.entry = new DateElement(DateUtil.today());

		updater.applyChangeItem(item);

		Calendar cal = Calendar.getInstance();
		// The expected value is today's day count since the epoch in local time. Milliseconds plus
		// zone and DST offsets are divided as longs by 86,400,000 ms per day before being boxed as
		// Double. For example, a local time of 200,000,000 ms gives day 2.
		Assert.assertEquals(new Double((cal.getTimeInMillis()+cal.get(Calendar.ZONE_OFFSET)+cal.get(Calendar.DST_OFFSET))/86400000), ((IElement)te2.getProperty(pdt)).getNumberValue());		

		// Items applied through the updater are not recorded as local changes, so nothing is
		// pending afterwards.
		Assert.assertEquals(0, hmgr.collectOverallChanges().size());
	}

	
	@Test
	public void testUpdatePropertyWithHistory() throws Exception{
		Environment env = TestEnvironment.getInstance();
		initializeEnvironment(env);
		createMetaModel(env);
		ModelKernelManager kmgr = (ModelKernelManager) env.getComponent("KernelManager");
		TypeManager tm = kmgr.getTypeManager(td2);
		TypedElement base = tm.loadElement(0);
		
		// A separate history manager is used here instead of the one registered in the
		// environment.
		ModelHistoryManager hist = new ModelHistoryManager();
		hist.hookEventUpdateListeners();
		
		// Both sets fall in one transaction and are recorded in one HistoryEntry that replaces the
		// plain value; orig is null because the element had no value before.
		hist.startPropSetTransaction(null, null);
		PropertyHandler.setFieldEntry(base, pdi2,new IntegerElement(5));
		PropertyHandler.setFieldEntry(base, pdi2,new IntegerElement(7));
		hist.commitTransaction();

		HistoryEntry entry = (HistoryEntry) base.getProperty(pdi2);
		Assert.assertEquals(2, entry.events.size());
		Assert.assertEquals("TableChangeEvent.setValue.Text(T2(0).pdi2, 5)", entry.events.get(0).toString());
		Assert.assertEquals("TableChangeEvent.setValue.Text(T2(0).pdi2, 7)", entry.events.get(1).toString());
		Assert.assertEquals(null, entry.orig);
		
		ModelChangeItem item = new ModelChangeItem(mm);
		item.changeType = 13;
		item.tdNo = td2.id;
		item.teNo = 0;
		item.pdNo = pdi2.id;
		IntegerElement intElement = new IntegerElement(9);
		item.entry = intElement;

		ChangeRecordUpdater updater = new ChangeRecordUpdater(kmgr);
		// Applying 9 while local edits are pending keeps the same entry object and the local value
		// 7, and stores 9 as orig.
		updater.applyChangeItem(item);

		Assert.assertTrue(entry == base.getProperty(pdi2));
		Assert.assertEquals(7, entry.getValue());
		Assert.assertEquals(2, entry.events.size());
		Assert.assertEquals(9, entry.orig.getValue());
		
		List<ModelChangeItem> changes = hist.collectOverallChanges();
		Assert.assertEquals(1, changes.size());
		// The two local edits collapse into one outstanding change that carries the last value, 7.
		Assert.assertEquals("set    T2(0).pdi2: 7", changes.get(0).toString());

		// Undoing the one transaction brings back the applied value 9, while the recorded events
		// stay at two.
		hist.undo(1);
		
		// all items are back to the value sent by user:
		Assert.assertFalse(hist.hasUndoTransactions());
		Assert.assertTrue(entry == base.getProperty(pdi2));
		Assert.assertEquals(9, entry.getValue());
		Assert.assertEquals(2, entry.events.size());
		Assert.assertEquals(9, entry.orig.getValue());

		changes = hist.collectOverallChanges();
		Assert.assertEquals(0, changes.size());
		
		// Committing the now empty change list swaps the history entry for the very IntegerElement
		// that was applied, which is checked by identity.
		hist.commitChanges(changes);
		
		Assert.assertTrue(intElement == base.getProperty(pdi2));
	}

	private void initializeEnvironment(Environment env) throws Exception{
		List<IApplicationComponent> startSequence = new ArrayList<IApplicationComponent>();
		
		// Components are collected in order so that all of them are initialized before any of them
		// is started.
		MetaModelManager mmm = new MetaModelManager();
		env.addComponent(mmm);
		startSequence.add(mmm);
		
		ModelKernelManager kMgr = new ModelKernelManager();
		env.addComponent(kMgr);
		startSequence.add(kMgr);
		
		ModelHistoryManager hMgr = new ModelHistoryManager();
		env.addComponent(hMgr);
		startSequence.add(hMgr);
		

		ElementEditingManager editor = new ElementEditingManager();
		env.addComponent(editor);
		startSequence.add(editor);

		VariablesManager vMgr = new VariablesManager();
		env.addComponent(vMgr);
		startSequence.add(vMgr);
		
		for(IApplicationComponent comp : startSequence)
			comp.initialize(env);
		
		for(IApplicationComponent comp : startSequence)
			comp.start();
	}
		
	
	private void createMetaModel(Environment env){
		MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");
		
		mm = mmm.getMetaModel();
		
		// some types for test purpose ...
		td1 = new TypeDefinition();
		td1.setName("T1");
		
		td2 = new TypeDefinition();
		td2.setName("T2");
		
		mm.addType(td1);
		mm.addType(td2);
		
		// ... and some associations
		pd12 = new PropertyDefinition(td1,"pd12",td2);
		pd21 = new PropertyDefinition(td2,"pd21",td1);
		// The two associations are set as each other's reverse, so T1 and T2 refer to each other.
		pd12.reverse = pd21;
		pd21.reverse = pd12;

		pdi2 = new PropertyDefinition(td2,"pdi2",mm.getType("Integer"));

		// Ids are set after construction, and the tests use them directly as tdNo and pdNo in
		// change items.
		td1.id = 1;
		td2.id = 2;
		pd12.id = 1;
		pd21.id = 2;

		pdi2.id = 3;
	}
	
}
