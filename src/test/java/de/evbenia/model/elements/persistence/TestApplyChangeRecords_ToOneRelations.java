/*
 * Checks that ChangeRecordUpdater.applyChangeItem sets and clears a to-one relation from a T1
 * element to a T2 element. Setup follows the same order as the create and delete tests:
 * components, then a meta model with T1, T2 and the reverse pair pd12/pd21, then fixture elements,
 * then the history listeners. Each test applies one item naming T1 element 1, property pd12 and
 * related key 2. It expects only the T1 type manager to become dirty and no collected history
 * changes.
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

public class TestApplyChangeRecords_ToOneRelations {
	
	private MetaModel mm;
	private TypeDefinition td1;
	private TypeDefinition td2;
	private PropertyDefinition pd12;
	private PropertyDefinition pd21;
		
	/**
	 * Starts a fresh UndoService before each test and ignores any failure to start it.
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
		// The static Notifier listeners are cleared so they do not carry over between tests.
		Notifier.removeAllListeners();
	}
	
	
	@Test
	public void testSetElement() throws Exception {
		// prepare
		Environment env = TestEnvironment.getInstance();
		initializeEnvironment(env);
		createMetaModel(env);
		
		// prepare kernel items
		ModelKernelManager kmgr = (ModelKernelManager)env.getComponent("KernelManager");
		TypeManager tm1 = kmgr.getTypeManager(td1);
		TypedElement te1 = tm1.loadElement(1);
		TypeManager tm2 = kmgr.getTypeManager(td2);
		// T2 element 2 is loaded so that relNo 2 names an existing element.
		tm2.loadElement(2);
		
		// initialize and start manager for history!!
		ModelHistoryManager hmgr = (ModelHistoryManager)env.getComponent("HistoryManager");
		hmgr.hookEventUpdateListeners();
		
		// prepare backup items
		ModelChangeItem item = new ModelChangeItem(mm);
		// Change type 13 with relNo 2 applies to pd12 of T1 element 1.
		item.changeType = 13;
		item.tdNo = td1.id;
		item.teNo = 1;
		item.pdNo = pd12.id;
		item.relNo = 2;
		ChangeRecordUpdater updater = new ChangeRecordUpdater(kmgr);
		
		// run test
		updater.applyChangeItem(item);
		
		// verify
		Assert.assertEquals("T2(2)", te1.getProperty(pd12).toString());
		Assert.assertTrue(tm1.isDirty());
		Assert.assertFalse(tm2.isDirty());
		Assert.assertEquals(0, hmgr.collectOverallChanges().size());
	}
	
	@Test
	public void testRemoveElement() throws Exception {
		// prepare
		Environment env = TestEnvironment.getInstance();
		initializeEnvironment(env);
		createMetaModel(env);
		
		// prepare kernel items
		ModelKernelManager kmgr = (ModelKernelManager)env.getComponent("KernelManager");
		TypeManager tm1 = kmgr.getTypeManager(td1);
		TypedElement te1 = tm1.loadElement(1);
		TypeManager tm2 = kmgr.getTypeManager(td2);
		TypedElement te2 = tm2.loadElement(2);
		// An existing link that the change item then removes.
		te1.relateForTest(pd12, te2);
		
		// initialize and start manager for history!!
		ModelHistoryManager hmgr = (ModelHistoryManager)env.getComponent("HistoryManager");
		hmgr.hookEventUpdateListeners();
		
		// prepare backup items
		ModelChangeItem item = new ModelChangeItem(mm);
		// Change type 15 with the same element, property and relNo.
		item.changeType = 15;
		item.tdNo = td1.id;
		item.teNo = 1;
		item.pdNo = pd12.id;
		item.relNo = 2;
		ChangeRecordUpdater updater = new ChangeRecordUpdater(kmgr);
		
		// run test
		updater.applyChangeItem(item);
		
		// verify
		Assert.assertNull(te1.getProperty(pd12));
		Assert.assertTrue(tm1.isDirty());
		Assert.assertFalse(tm2.isDirty());
		Assert.assertEquals(0, hmgr.collectOverallChanges().size());
	}
	
	
	private void initializeEnvironment(Environment env) {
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
			try {
				// Here a start failure ends the test through Assert.fail with the exception text
				// instead of being thrown.
				comp.start();
			}
			catch (Exception e) {
				Assert.fail(e.toString());
			}
		}
	}
	
	
	private void createMetaModel(Environment env) {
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
		
		// set ids
		td1.id = 1;
		// These ids match the numbers the change items use: tdNo 1 for T1 and pdNo 1 for pd12.
		td2.id = 2;
		pd12.id = 1;
		pd21.id = 2;
	}




}
