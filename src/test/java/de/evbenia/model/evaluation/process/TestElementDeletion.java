/*
 * JUnit tests for deleting model elements through ElementEditingManager.deleteElements. Each test
 * builds a fresh environment from EnvHelper, adds type definitions to the metamodel, loads
 * elements by id through their type managers, and links them with relateForTest. It then signals
 * that all data is loaded, resolves a path into an evaluation cascade, and either deletes along
 * that cascade or only checks its string form. Each deletion is checked through the element state
 * and the change items the history manager collects. Notifier listeners are static and shared by
 * all tests, so tearDown clears them.
 */
package de.evbenia.model.evaluation.process;

import de.evbenia.core.notification.Notifier;
import de.evbenia.core.undo.UndoService;
import de.evbenia.environment.Environment;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.persistence.ModelChangeItem;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.TypeManager;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.entities.MetaModel;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.variables.process.VariablesManager;
import de.evbenia.persistence.repository.IDataLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestElementDeletion {
	
	/**
	 * Starts an UndoService before each test; any exception from start is swallowed, so a test
	 * runs whether or not the service starts.
	 */
	@Before
	public void startUp() {		
		try {
			new UndoService().start();
		} catch(Exception e) {}
	}
	
	@After
	public void tearDown() {
		// Notifier is used through static calls, so listeners registered by one test's components
		// would still receive the next test's notifications unless all are removed here.
		Notifier.removeAllListeners();
	}

	
	@Test
	public void testDeleteSingleElement() throws Exception {
		Environment env = EnvHelper.prepareTestEnvironment();
		
		VariablesManager vMgr = (VariablesManager)env.getComponent("VariablesManager");
		EvaluationContext ctx = vMgr.globalContext;
		
		MetaModelManager mmm = (MetaModelManager)env.getComponent("MetaModelManager");
		MetaModel mm = mmm.getMetaModel();
	
		ModelKernelManager mgr = (ModelKernelManager)env.getComponent("KernelManager");
		// The history manager is added to the environment and initialized before the editor is set
		// up; collectOverallChanges on it later yields the deletion items asserted at the end.
		ModelHistoryManager hist = new ModelHistoryManager();
		env.addComponent(hist);
		hist.initialize(env);
		
		ElementEditingManager editor = new ElementEditingManager();
		editor.initialize(env);
		
		TypeDefinition td1 = new TypeDefinition();
		td1.setName("T1");
		
		mm.addType(td1);
		
		TypeManager tm1 = mgr.getTypeManager(td1);
		// Loads five T1 elements with ids 0 to 4; here a position and an id coincide, so the path
		// T1[4] below resolves to T1(4).
		tm1.loadElement(0);
		tm1.loadElement(1);
		tm1.loadElement(2);
		tm1.loadElement(3);
		tm1.loadElement(4);
		
		// Sent after every element is loaded and before any path is evaluated, so evaluation sees
		// the complete set of T1 elements.
		Notifier.notify(IDataLoader.ALL_DATA_LOADED);
		
		EvaluationResultSegment cascade = null;
		IOperand path = EnvHelper.createValidPath(ctx, "T1[4]");
		// A null first argument starts a new cascade; the result's string shows the target
		// element, then each path step with the element it resolved to.
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		
		Assert.assertEquals("T1(4): {T1[4]:T1(4)}", cascade.toString());
		
		TypedElement te4 = tm1.getElement(4);
		
		List<EvaluationResultSegment> list = new ArrayList<>();
		list.add(cascade);
		
		// Deletion takes a list of cascades plus the type definition whose element should be
		// removed.
		editor.deleteElements(list, td1);
		
		Assert.assertTrue(te4.isDeleted());
		// getElements returns an array, so it is wrapped in a list to check that the deleted
		// element is no longer among the manager's elements.
		Assert.assertTrue(!Arrays.asList(tm1.getElements()).contains(te4));
		
		List<ModelChangeItem> cList = hist.collectOverallChanges();
		
		// Deleting an element with no dependents yields exactly one change item.
		Assert.assertEquals(1, cList.size());
		Assert.assertEquals("delete T1(4)", cList.get(0).toString());
		
		hist.commitChanges(cList);
	}
	
	@Test
	public void testDeleteElementWithDependents() throws Exception {
		Environment env = EnvHelper.prepareTestEnvironment();
		
		VariablesManager vMgr = (VariablesManager)env.getComponent("VariablesManager");
		EvaluationContext ctx = vMgr.globalContext;
		
		MetaModelManager mmm = (MetaModelManager)env.getComponent("MetaModelManager");
		MetaModel mm = mmm.getMetaModel();
	
		ModelKernelManager mgr = (ModelKernelManager)env.getComponent("KernelManager");
		ModelHistoryManager hist = new ModelHistoryManager();
		env.addComponent(hist);
		hist.initialize(env);
		
		ElementEditingManager editor = new ElementEditingManager();
		editor.initialize(env);

		TypeDefinition td1 = new TypeDefinition();
		td1.setName("T1");
		
		TypeDefinition tdd = new TypeDefinition();
		tdd.setName("Dependent");
		// Setting hostType marks Dependent as hosted by T1, which is why deleting T1(0) below also
		// deletes both linked Dependent elements.
		tdd.hostType = td1;
		
		mm.addType(td1);
		mm.addType(tdd);
		
		PropertyDefinition rel1d = new PropertyDefinition(td1, "rel1d", tdd);
		PropertyDefinition reld1 = new PropertyDefinition(tdd, "reld1", td1);
		
		rel1d.reverse = reld1;
		reld1.reverse = rel1d;
		// Only the T1 side holds many; each Dependent refers back to a single T1 through reld1.
		rel1d.setToMany(true);
		
		td1.id = 1;
		tdd.id = 2;
		
		TypeManager tm1 = mgr.getTypeManager(td1);
		TypedElement te1 = tm1.loadElement(0);
		
		TypeManager tmd = mgr.getTypeManager(tdd);
		// Dependent elements get ids 2 and 4, and both are linked to te1 through the to-many
		// rel1d.
		TypedElement dep1 = tmd.loadElement(2);
		TypedElement dep2 = tmd.loadElement(4);
		
		te1.relateForTest(rel1d, dep1);
		te1.relateForTest(rel1d, dep2);
		
		Notifier.notify(IDataLoader.ALL_DATA_LOADED);
		
		EvaluationResultSegment cascade = null;
		IOperand path = EnvHelper.createValidPath(ctx, "T1[0]");
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		
		Assert.assertEquals("T1(0): {T1[0]:T1(0)}", cascade.toString());
		
		ArrayList<EvaluationResultSegment> list = new ArrayList<>();
		list.add(cascade);
		
		editor.deleteElements(list, td1);
		
		List<ModelChangeItem> cList = hist.collectOverallChanges();
		
		// Three items: the host deletion comes first, then one per dependent in the order they
		// were related, Dependent(2) before Dependent(4).
		Assert.assertEquals(3, cList.size());
		Assert.assertEquals("delete T1(0)", cList.get(0).toString());
		Assert.assertEquals("delete Dependent(2)", cList.get(1).toString());
		Assert.assertEquals("delete Dependent(4)", cList.get(2).toString());
		
		hist.commitChanges(cList);
	}
	
	@Test
	public void testDeleteElementWithRelateds() throws Exception {
		Environment env = EnvHelper.prepareTestEnvironment();
		
		VariablesManager vMgr = (VariablesManager)env.getComponent("VariablesManager");
		EvaluationContext ctx = vMgr.globalContext;
		
		MetaModelManager mmm = (MetaModelManager)env.getComponent("MetaModelManager");
		MetaModel mm = mmm.getMetaModel();
	
		ModelKernelManager mgr = (ModelKernelManager)env.getComponent("KernelManager");
		ModelHistoryManager hist = new ModelHistoryManager();
		env.addComponent(hist);
		hist.initialize(env);
		
		ElementEditingManager editor = new ElementEditingManager();
		editor.initialize(env);

		TypeDefinition td1 = new TypeDefinition();
		td1.setName("T1");
		
		TypeDefinition td2 = new TypeDefinition();
		td2.setName("T2");
		
		mm.addType(td1);
		mm.addType(td2);
		
		// T2 has no hostType, so its elements are merely related to T1 and are not deleted along
		// with it.
		PropertyDefinition rel12 = new PropertyDefinition(td1, "rel12", td2);
		PropertyDefinition rel21 = new PropertyDefinition(td2, "rel21", td1);
		
		rel12.reverse = rel21;
		rel21.reverse = rel12;
		rel12.setToMany(true);
		
		td1.id = 1;
		td2.id = 2;
		
		TypeManager tm1 = mgr.getTypeManager(td1);
		TypedElement te1 = tm1.loadElement(0);
		
		TypeManager tm2 = mgr.getTypeManager(td2);
		TypedElement te2 = tm2.loadElement(2);
		TypedElement te4 = tm2.loadElement(4);
		
		te1.relateForTest(rel12, te2);
		te1.relateForTest(rel12, te4);
		
		Notifier.notify(IDataLoader.ALL_DATA_LOADED);
		
		EvaluationResultSegment cascade = null;
		IOperand path = EnvHelper.createValidPath(ctx, "T1[0]");
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		
		// Here too T1[0] resolves to T1(0), because the single T1 element was loaded with id 0.
		Assert.assertEquals("T1(0): {T1[0]:T1(0)}", cascade.toString());
		
		ArrayList<EvaluationResultSegment> list = new ArrayList<>();
		list.add(cascade);
		
		editor.deleteElements(list, td1);
		
		List<ModelChangeItem> cList = hist.collectOverallChanges();
		
		Assert.assertEquals(1, cList.size());
		// Only T1(0) is deleted; te2 keeps its reverse reference, which now prints the element
		// with a deleted marker.
		Assert.assertEquals("delete T1(0)", cList.get(0).toString());	
		Assert.assertEquals("T1(0, deleted)", te2.getProperty(rel21).toString());
		
		// Both managers report dirty: tm1 through the deleted element and tm2 through te2, whose
		// reverse property the deletion touched.
		Assert.assertTrue(tm1.isDirty());
		Assert.assertTrue(tm2.isDirty());
	}
	
	@Test
	public void testDeleteSubElementsInCascade() throws Exception {
		Environment env = EnvHelper.prepareTestEnvironment();
		
		VariablesManager vMgr = (VariablesManager)env.getComponent("VariablesManager");
		EvaluationContext ctx = vMgr.globalContext;
		
		MetaModelManager mmm = (MetaModelManager)env.getComponent("MetaModelManager");
		MetaModel mm = mmm.getMetaModel();
	
		ModelKernelManager mgr = (ModelKernelManager)env.getComponent("KernelManager");
		ModelHistoryManager hist = new ModelHistoryManager();
		env.addComponent(hist);
		hist.initialize(env);
		
		ElementEditingManager editor = new ElementEditingManager();
		editor.initialize(env);
		
		TypeDefinition td1 = new TypeDefinition();
		td1.setName("T1");
		
		TypeDefinition td2 = new TypeDefinition();
		td2.setName("T2");
		
		TypeDefinition tdd = new TypeDefinition();
		tdd.setName("Dependent");
		// Dependent is hosted by T2 here, not by T1, so the cascade below runs T1 to T2 to
		// Dependent.
		tdd.hostType = td2;
		
		mm.addType(td1);
		mm.addType(td2);
		mm.addType(tdd);
		
		PropertyDefinition rel12 = new PropertyDefinition(td1, "rel12", td2);
		PropertyDefinition rel21 = new PropertyDefinition(td2, "rel21", td1);
		
		rel12.reverse = rel21;
		rel21.reverse = rel12;
		rel12.setToMany(true);
		rel21.setToMany(true);
		
		PropertyDefinition rel2d = new PropertyDefinition(td2, "rel2d", tdd);
		PropertyDefinition reld2 = new PropertyDefinition(tdd, "reld2", td2);
		
		rel2d.reverse = reld2;
		reld2.reverse = rel2d;
		rel2d.setToMany(true);
		
		td1.id = 1;
		td2.id = 2;
		tdd.id = 3;
		
		// Called after the ids are set by hand, before any elements are loaded.
		mmm.assignIds();
		
		TypeManager tm1 = mgr.getTypeManager(td1);
		TypedElement te1 = tm1.loadElement(0);
		
		TypeManager tmd = mgr.getTypeManager(tdd);
		
		TypeManager tm2 = mgr.getTypeManager(td2);	
		TypedElement te2 = tm2.loadElement(0);
		
		te1.relateForTest(rel12, te2);
		
		// The dependent is loaded with id 5 after te1 and te2 are linked, and is then linked to
		// te2 through rel2d.
		TypedElement dep2 = tmd.loadElement(5);
		
		te2.relateForTest(rel2d, dep2);
		
		Notifier.notify(IDataLoader.ALL_DATA_LOADED);
		
		IOperand path = EnvHelper.createValidPath(ctx, "T1.rel12.rel2d");
		
		EvaluationResultSegment cascade = null;
		// Each step of T1.rel12.rel2d adds a segment: T1 resolves to T1(0), rel12 to T2(0) and
		// rel2d to Dependent(5), which becomes the cascade's target.
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		
		Assert.assertEquals("Dependent(5): {T1:T1(0)} <- {rel12:T2(0)} <- {rel2d:Dependent(5)}", cascade.toString());
		
		List<EvaluationResultSegment> list = new ArrayList<>();
		list.add(cascade);
		
		// The cascade ends at Dependent(5), but td2 is passed; the assertions show that T2(0) is
		// deleted together with its hosted Dependent(5), and no item is produced for T1(0).
		editor.deleteElements(list, td2);
		
		List<ModelChangeItem> cList = hist.collectOverallChanges();
		
		Assert.assertEquals(2, cList.size());
		// Host first, then its dependent; the same order as in the single-host test.
		Assert.assertEquals("delete T2(0)", cList.get(0).toString());	
		Assert.assertEquals("delete Dependent(5)", cList.get(1).toString());
		
		hist.commitChanges(cList);
	}
	
	@Test
	public void testGetDeleteCandidates1() throws Exception {
		Environment env = EnvHelper.prepareTestEnvironment();
		
		VariablesManager vMgr = (VariablesManager)env.getComponent("VariablesManager");
		EvaluationContext ctx = vMgr.globalContext;
		
		MetaModelManager mmm = (MetaModelManager)env.getComponent("MetaModelManager");
		MetaModel mm = mmm.getMetaModel();
	
		ModelKernelManager mgr = (ModelKernelManager)env.getComponent("KernelManager");
		ModelHistoryManager hist = new ModelHistoryManager();
		env.addComponent(hist);
		hist.initialize(env);
		
		ElementEditingManager editor = new ElementEditingManager();
		editor.initialize(env);

		TypeDefinition td1 = new TypeDefinition();
		td1.setName("T1");
		
		TypeDefinition tdd = new TypeDefinition();
		tdd.setName("Dependent");
		// Same host and dependent layout as testDeleteElementWithDependents, but with one
		// dependent loaded with id 5.
		tdd.hostType = td1;
		
		mm.addType(td1);
		mm.addType(tdd);
		
		PropertyDefinition rel1d = new PropertyDefinition(td1, "rel1d", tdd);
		PropertyDefinition reld1 = new PropertyDefinition(tdd, "reld1", td1);
		
		rel1d.reverse = reld1;
		reld1.reverse = rel1d;
		rel1d.setToMany(true);
		
		TypeManager tm1 = mgr.getTypeManager(td1);
		TypedElement te1 = tm1.loadElement(0);
		
		TypeManager tmd = mgr.getTypeManager(tdd);
		TypedElement dep1 = tmd.loadElement(5);
		
		te1.relateForTest(rel1d, dep1);
		
		Notifier.notify(IDataLoader.ALL_DATA_LOADED);
		
		IOperand path = EnvHelper.createValidPath(ctx, "T1[0].rel1d");
		
		EvaluationResultSegment cascade = null;
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		
		// The target is the dependent reached through rel1d from T1[0], shown as Dependent(5).
		Assert.assertEquals("Dependent(5): {T1[0]:T1(0)} <- {rel1d:Dependent(5)}", cascade.toString());
		
		List<IElement> list = new ArrayList<>();
		// Assigning the cascade to a List of IElement compiles because EvaluationResultSegment is
		// an IElement.
		list.add(cascade);
	}
	
	@Test
	public void testGetDeleteCandidates2() throws Exception {
		Environment env = EnvHelper.prepareTestEnvironment();
		
		VariablesManager vMgr = (VariablesManager)env.getComponent("VariablesManager");
		EvaluationContext ctx = vMgr.globalContext;
		
		MetaModelManager mmm = (MetaModelManager)env.getComponent("MetaModelManager");
		MetaModel mm = mmm.getMetaModel();
	
		ModelKernelManager mgr = (ModelKernelManager)env.getComponent("KernelManager");
		ModelHistoryManager hist = new ModelHistoryManager();
		env.addComponent(hist);
		hist.initialize(env);
		
		ElementEditingManager editor = new ElementEditingManager();
		editor.initialize(env);

		TypeDefinition td1 = new TypeDefinition();
		td1.setName("T1");
		
		TypeDefinition tdd1 = new TypeDefinition();
		tdd1.setName("Dependent1");
		tdd1.hostType = td1;
		
		TypeDefinition tdd2 = new TypeDefinition();
		tdd2.setName("Dependent2");
		// Builds a chain of hosts: Dependent1 is hosted by T1, Dependent2 by Dependent1, and
		// Dependent3 by T2.
		tdd2.hostType = tdd1;	
		
		TypeDefinition td2 = new TypeDefinition();
		td2.setName("T2");
		
		TypeDefinition tdd3 = new TypeDefinition();
		tdd3.setName("Dependent3");
		tdd3.hostType = td2;	
		
		mm.addType(td1);
		mm.addType(tdd1);
		mm.addType(tdd2);
		
		PropertyDefinition rel1d = new PropertyDefinition(td1, "rel1d", tdd1);
		PropertyDefinition reld1 = new PropertyDefinition(tdd1, "reld1", td1);
		
		rel1d.reverse = reld1;
		reld1.reverse = rel1d;
		rel1d.setToMany(true);
		
		PropertyDefinition rel2d = new PropertyDefinition(tdd1, "rel2d", tdd2);
		PropertyDefinition reld2 = new PropertyDefinition(tdd2, "reld2", tdd1);
		
		rel2d.reverse = reld2;
		reld2.reverse = rel2d;
		rel2d.setToMany(true);
		
		PropertyDefinition rel3d = new PropertyDefinition(tdd2, "rel3d", tdd3);
		PropertyDefinition reld3 = new PropertyDefinition(tdd3, "reld3", tdd2);
		
		rel3d.reverse = reld3;
		reld3.reverse = rel3d;
		rel3d.setToMany(true);
		
		PropertyDefinition rel2x = new PropertyDefinition(td2, "rel2x", tdd3);
		PropertyDefinition relx2 = new PropertyDefinition(tdd2, "relx2", td2);
		
		rel2x.reverse = relx2;
		relx2.reverse = rel2x;
		rel2x.setToMany(true);
		
		TypeManager tm1 = mgr.getTypeManager(td1);
		// The only T1 element has id 2, so T1[0] below selects it by position and prints as T1(2);
		// brackets hold a position, parentheses an id.
		TypedElement te1 = tm1.loadElement(2);
		
		TypeManager tmd1 = mgr.getTypeManager(tdd1);
		TypedElement dep1 = tmd1.loadElement(5);
		
		te1.relateForTest(rel1d, dep1);
		
		TypeManager tmd2 = mgr.getTypeManager(tdd2);
		TypedElement dep2 = tmd2.loadElement(6);
		
		dep1.relateForTest(rel2d, dep2);
		
		TypeManager tmd3 = mgr.getTypeManager(tdd3);
		TypedElement dep3 = tmd3.loadElement(10);
		
		dep2.relateForTest(rel3d, dep3);
		
		TypeManager tm2 = mgr.getTypeManager(td2);
		TypedElement te2 = tm2.loadElement(4);
		
		// dep3 is linked both from dep2 through rel3d and from te2 through rel2x, so it has two
		// incoming relations.
		te2.relateForTest(rel2x, dep3);
		
		Notifier.notify(IDataLoader.ALL_DATA_LOADED);
		
		IOperand path = EnvHelper.createValidPath(ctx, "T1[0].rel1d.rel2d");
		
		EvaluationResultSegment cascade = null;
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		
		// Tracing T1[0].rel1d.rel2d gives T1(2), then Dependent1(5), then Dependent2(6), which is
		// the target.
		Assert.assertEquals("Dependent2(6): {T1[0]:T1(2)} <- {rel1d:Dependent1(5)} <- {rel2d:Dependent2(6)}", cascade.toString());
		
		List<IElement> list = new ArrayList<>();
		list.add(cascade);
		
		path = EnvHelper.createValidPath(ctx, "T1[0].rel1d.rel2d.rel3d");
		cascade = null;
		// One more step, rel3d, extends the same chain to Dependent3(10), which is linked from
		// dep2.
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		
		Assert.assertEquals("Dependent3(10): {T1[0]:T1(2)} <- {rel1d:Dependent1(5)} <- {rel2d:Dependent2(6)} <- {rel3d:Dependent3(10)}", cascade.toString());
		
		list = new ArrayList<>();
		list.add(cascade);
	}
	
}
