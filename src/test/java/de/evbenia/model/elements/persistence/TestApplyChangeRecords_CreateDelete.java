/*
 * Checks that ChangeRecordUpdater.applyChangeItem creates and deletes elements of type T1 in a
 * running model kernel. Each test builds the components with initializeEnvironment, then the
 * two-type meta model with createMetaModel, and loads fixture elements from a TypeManager. It then
 * hooks the history listeners, applies one ModelChangeItem, and checks the element list, primary
 * keys and dirty flags. Every test also asserts that the history manager collects no overall
 * changes; change type 11 appears in the create tests and 12 in the delete tests.
 */
package de.evbenia.model.elements.persistence;

import de.evbenia.core.notification.Notifier;
import de.evbenia.core.undo.UndoService;
import de.evbenia.environment.Environment;
import de.evbenia.environment.IApplicationComponent;
import de.evbenia.environment.TestEnvironment;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.TypeManager;
import de.evbenia.model.evaluation.process.ElementEditingManager;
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

public class TestApplyChangeRecords_CreateDelete {
	
	/**
	 * Set by createMetaModel; the ids it assigns are what the change items name through tdNo.
	 */
	private MetaModel mm;
	private TypeDefinition td1;
	private TypeDefinition td2;
	/**
	 * pd12 and pd21 are set as each other's reverse, linking T1 to T2 and back.
	 */
	private PropertyDefinition pd12;
	private PropertyDefinition pd21;
	private PropertyDefinition pdi2;
		
	/**
	 * Starts a fresh UndoService before each test; any exception from starting it is ignored.
	 */
	@Before
	public void startUp() {
		try {
			new UndoService().start();
		}
		catch (Exception e) {}
	}
	
	@After
	public void tearDown() {
		// Notifier is cleared through a static call, so listeners hooked in one test do not stay
		// active in the next.
		Notifier.removeAllListeners();
	}
	
	
	@Test
	public void testCreateElement() throws Exception {
		// prepare
		Environment env = TestEnvironment.getInstance();
		initializeEnvironment(env);
		// Must run after initializeEnvironment, because it looks up MetaModelManager by name.
		createMetaModel(env);
		
		// prepare kernel items
		ModelKernelManager kmgr = (ModelKernelManager)env.getComponent("KernelManager");
		TypeManager tm1 = kmgr.getTypeManager(td1);
		// Fixture elements are loaded before the history listeners are hooked below.
		TypedElement te = tm1.loadElement(0);
		
		// initialize and start manager for history!!
		ModelHistoryManager hmgr = (ModelHistoryManager)env.getComponent("HistoryManager");
		hmgr.hookEventUpdateListeners();
		
		// prepare backup items
		ModelChangeItem item = new ModelChangeItem(mm);
		// Creates a T1 element with key 2 beside the existing key 0.
		item.changeType = 11;
		item.tdNo = td1.id;
		item.teNo = 2;
		ChangeRecordUpdater updater = new ChangeRecordUpdater(kmgr);
		
		// run test
		updater.applyChangeItem(item);
		
		// verify
		TypedElement[] elements = tm1.getElements();
		// The list holds keys 0 and 2 in that order; the new element keeps the requested key 2
		// although key 1 is free.
		Assert.assertEquals(2, elements.length);
		Assert.assertEquals(te, elements[0]);
		Assert.assertEquals(0, te.pk);
		Assert.assertEquals(2, elements[1].pk);
		Assert.assertEquals(0, hmgr.collectOverallChanges().size());
		Assert.assertTrue(tm1.isDirty());
	}
	
	
	@Test
	public void testCreateElementMovingPK() throws Exception {
		// prepare
		Environment env = TestEnvironment.getInstance();
		initializeEnvironment(env);
		createMetaModel(env);
		
		// prepare kernel items
		ModelKernelManager kmgr = (ModelKernelManager)env.getComponent("KernelManager");
		TypeManager tm1 = kmgr.getTypeManager(td1);
		TypedElement te0 = tm1.loadElement(0);
		TypedElement te1 = tm1.loadElement(1);
		
		// initialize and start manager for history!!
		ModelHistoryManager hmgr = (ModelHistoryManager)env.getComponent("HistoryManager");
		hmgr.hookEventUpdateListeners();
		
		// prepare backup items
		ModelChangeItem item = new ModelChangeItem(mm);
		item.changeType = 11;
		item.tdNo = td1.id;
		// Creates at key 1 while keys 0 and 1 are taken.
		item.teNo = 1;
		ChangeRecordUpdater updater = new ChangeRecordUpdater(kmgr);
		
		// run test
		updater.applyChangeItem(item);
		
		TypedElement[] elements = tm1.getElements();
		// The test expects the element that held key 1 to move to key 2 and the new element to
		// take key 1, giving keys 0, 1 and 2 in order with te1 still the same object.
		Assert.assertEquals(3, elements.length);
		Assert.assertEquals(te0, elements[0]);
		Assert.assertEquals(0, te0.pk);
		Assert.assertEquals(1, elements[1].pk);
		Assert.assertEquals(te1, elements[2]);
		Assert.assertEquals(2, te1.pk);
		Assert.assertEquals(0, hmgr.collectOverallChanges().size());
		Assert.assertTrue(tm1.isDirty());
	}
	
	
	@Test
	public void testDeleteElement() throws Exception {
		// prepare
		Environment env = TestEnvironment.getInstance();
		initializeEnvironment(env);
		createMetaModel(env);
		
		// prepare kernel items
		ModelKernelManager kmgr = (ModelKernelManager)env.getComponent("KernelManager");
		TypeManager tm1 = kmgr.getTypeManager(td1);
		TypedElement te1 = tm1.loadElement(0);
		tm1.loadElement(1);
		TypedElement te2 = tm1.loadElement(2);
		
		// initialize and start manager for history!!
		ModelHistoryManager hmgr = (ModelHistoryManager)env.getComponent("HistoryManager");
		hmgr.hookEventUpdateListeners();
		
		// prepare backup items
		ModelChangeItem item = new ModelChangeItem(mm);
		item.changeType = 12;
		item.tdNo = td1.id;
		// Deletes key 1 out of keys 0, 1 and 2.
		item.teNo = 1;
		ChangeRecordUpdater updater = new ChangeRecordUpdater(kmgr);
		
		// run test
		updater.applyChangeItem(item);
		
		TypedElement[] elements = tm1.getElements();
		// Unlike creation, deletion moves no keys: the remaining elements keep keys 0 and 2.
		Assert.assertEquals(2, elements.length);
		Assert.assertEquals(te1, elements[0]);
		Assert.assertEquals(0, te1.pk);
		Assert.assertEquals(te2, elements[1]);
		Assert.assertEquals(2, te2.pk);
		Assert.assertEquals(0, hmgr.collectOverallChanges().size());
		Assert.assertTrue(tm1.isDirty());
	}
	
	
	@Test
	public void testDeleteElementCuttingRelations() throws Exception {
		// prepare
		Environment env = TestEnvironment.getInstance();
		initializeEnvironment(env);
		createMetaModel(env);
		
		// prepare kernel items
		ModelKernelManager kmgr = (ModelKernelManager)env.getComponent("KernelManager");
		TypeManager tm1 = kmgr.getTypeManager(td1);
		TypedElement te1 = tm1.loadElement(0);
		TypeManager tm2 = kmgr.getTypeManager(td2);
		TypedElement te2 = tm2.loadElement(2);
		// Relates T1 element 0 to T2 element 2 through pd12; because pd21 is its reverse, te2
		// holds the link back.
		te1.relateForTest(pd12, te2);
		
		// initialize and start manager for history!!
		ModelHistoryManager hmgr = (ModelHistoryManager)env.getComponent("HistoryManager");
		hmgr.hookEventUpdateListeners();
		
		// prepare backup items
		ModelChangeItem item = new ModelChangeItem(mm);
		item.changeType = 12;
		item.tdNo = td1.id;
		// Deletes the T1 element that te2 points to.
		item.teNo = 0;
		ChangeRecordUpdater updater = new ChangeRecordUpdater(kmgr);
		
		// run test
		updater.applyChangeItem(item);
		
		// verify
		Assert.assertEquals("T1(0, deleted)", te2.getProperty(pd21).toString());
		Assert.assertTrue(tm1.isDirty());
		Assert.assertTrue(tm2.isDirty());
		Assert.assertEquals(0, hmgr.collectOverallChanges().size());
	}
	
	
	/**
	 * Registers the five components and initializes all of them before starting any, so each start
	 * runs after every component has been initialized.
	 */
	private void initializeEnvironment(Environment env) throws Exception {
		// initialize and start manager
		List<IApplicationComponent> startSequence = new ArrayList<IApplicationComponent>();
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
		for (IApplicationComponent comp : startSequence) {
			comp.initialize(env);
		}
		for (IApplicationComponent comp : startSequence) {
			comp.start();
		}
	}
	
	
	private void createMetaModel(Environment env) throws Exception {
		// prepare meta model
		MetaModelManager mmm = (MetaModelManager)env.getComponent("MetaModelManager");
		mm = mmm.getMetaModel();
		td1 = new TypeDefinition();
		td1.setName("T1");
		td2 = new TypeDefinition();
		td2.setName("T2");
		mm.addType(td1);
		mm.addType(td2);
		pd12 = new PropertyDefinition(td1, "pd12", td2);
		pd21 = new PropertyDefinition(td2, "pd21", td1);
		pd12.reverse = pd21;
		pd21.reverse = pd12;
		// Integer-valued property on T2, typed by the meta model's type looked up under the name
		// Integer.
		pdi2 = new PropertyDefinition(td2, "pdi2", mm.getType("Integer"));
		
		// set ids
		td1.id = 1;
		td2.id = 2;
		pd12.id = 1;
		pd21.id = 2;
		pdi2.id = 3;
	}

}
