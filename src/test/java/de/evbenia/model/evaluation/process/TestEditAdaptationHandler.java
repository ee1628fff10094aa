/*
 * Tests how the evaluator fills in or changes elements so that they meet the filters of a path.
 * Each test builds a fresh environment and defines types and properties in the metamodel. It turns
 * a path string into a cascade of result segments with Evaluator.extendElementCascade, puts an
 * element or value into the last segment, and runs Evaluator.executeElementCascade. It then checks
 * the cascade's toString and the elements each TypeManager holds. Order matters: types and
 * properties exist before a path is parsed, variables are parsed before a path names them, and the
 * segment is filled before execution.
 */
package de.evbenia.model.evaluation.process;

import de.evbenia.core.notification.Notifier;
import de.evbenia.core.undo.UndoService;
import de.evbenia.environment.Environment;
import de.evbenia.model.elements.entities.ControlledPath;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.persistence.ModelChangeItem;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.elements.process.TypeManager;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.entities.MetaModel;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.metamodel.process.ControlledPathTypeManager;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.variables.process.VariablesManager;
import de.evbenia.persistence.changeRecords.ChangeRecord;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TestEditAdaptationHandler {

	@Before
	public void startUp() {
		try {
			// Any exception thrown while creating or starting the undo service is swallowed, so
			// setup never fails a test because of it.
			UndoService undo = new UndoService();
			undo.start();
		} catch( Exception e ) {
			// ignored
		}
	}
	
	@After
	public void tearDown() {
		// Listeners are registered through static Notifier calls and would otherwise carry over
		// into the next test, such as those hooked by
		// ModelHistoryManager.hookEventUpdateListeners.
		Notifier.removeAllListeners();
	}
	
	@Test
	public void testAdaptElementToRelationFilter() throws Exception {
		// Each test gets its own environment; its components are fetched by their registered names
		// and cast to their manager types.
		Environment env = EnvHelper.prepareTestEnvironment();
		
		VariablesManager vMgr = (VariablesManager) env.getComponent("VariablesManager");
		// The global evaluation context is used both to parse the paths and to execute the
		// cascades.
		EvaluationContext ctx = vMgr.globalContext;
		
		MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");
		MetaModel mm = mmm.getMetaModel();
		
		ModelKernelManager mgr = (ModelKernelManager) env.getComponent("KernelManager");
		
		TypeDefinition td1 = new TypeDefinition();
		td1.setName("T1");
		mm.addType(td1);
		
		// Nothing else attaches pd to td1, so the name pdi in the filter below can resolve only
		// through this constructor call.
		PropertyDefinition pd = new PropertyDefinition(td1, "pdi", mm.getType("Integer"));
		
		// Create first element
		TypeManager tm1 = mgr.getTypeManager(td1);
		
		IOperand path = EnvHelper.createValidPath(ctx, td1, "T1[pdi = 5]");
		// With null as the previous cascade, the segments come from the path alone; no T1 element
		// exists yet, so both the segment and the cascade value print as empty.
		EvaluationResultSegment element = Evaluator.extendElementCascade(null, path, ctx);
		assertEquals("empty: {T1[pdi = 5]:empty}", element.toString());
		// A fresh element goes into the last segment and is flagged as a new value before
		// execution, which must then make pdi = 5 true for it.
		element.setElement(tm1.newElement());
		element.hasNewValue = true;
		Evaluator.executeElementCascade(element, null, true, false, ctx);
		// It is the first T1 element, so it gets pk 0 and prints as T1(0) both as the cascade
		// value and in the segment.
		assertEquals("T1(0): {T1[pdi = 5]:T1(0)}", element.toString());
		
		TypedElement[] list = tm1.getElements();
		assertEquals(1, list.length);
		assertEquals(0, list[0].pk);
		// Execution wrote 5 into pdi so that the element meets pdi = 5.
		assertEquals(Integer.valueOf(5), list[0].getProperty(pd).getValue());
	}

	@Test
	public void testAdaptElementToORFilter() throws Exception {
		Environment env = EnvHelper.prepareTestEnvironment();
		
		VariablesManager vMgr = (VariablesManager) env.getComponent("VariablesManager");
		EvaluationContext ctx = vMgr.globalContext;
		
		MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");
		MetaModel mm = mmm.getMetaModel();
		
		ModelKernelManager mgr = (ModelKernelManager) env.getComponent("KernelManager");
		
		TypeDefinition td1 = new TypeDefinition();
		td1.setName("T1");
		mm.addType(td1);
		
		PropertyDefinition pd = new PropertyDefinition(td1, "pdi", mm.getType("Integer"));
		
		// Create first element
		TypeManager tm1 = mgr.getTypeManager(td1);
		
		// The first alternative is an equality, and the expected outcome is pdi = 5.
		IOperand path = EnvHelper.createValidPath(ctx, td1, "T1[pdi = 5 | pdi > 6]");
		EvaluationResultSegment element = Evaluator.extendElementCascade(null, path, ctx);
		element.setElement(tm1.newElement());
		element.hasNewValue = true;
		Evaluator.executeElementCascade(element, null, true, false, ctx);
		assertEquals("T1(0): {T1[pdi = 5 | pdi > 6]:T1(0)}", element.toString());
		
		TypedElement[] list = tm1.getElements();
		assertEquals(1, list.length);
		assertEquals(0, list[0].pk);
		assertEquals(Integer.valueOf(5), list[0].getProperty(pd).getValue());
		
		// The equality is now the second alternative, yet the expected value is still 5; this
		// second element gets pk 1.
		path = EnvHelper.createValidPath(ctx, td1, "T1[pdi > 4 | pdi = 5]");
		element = Evaluator.extendElementCascade(null, path, ctx);
		element.setElement(tm1.newElement());
		element.hasNewValue = true;
		Evaluator.executeElementCascade(element, null, true, false, ctx);
		assertEquals("T1(1): {T1[pdi > 4 | pdi = 5]:T1(1)}", element.toString());
		
		list = tm1.getElements();
		assertEquals(2, list.length);
		assertEquals(1, list[1].pk);
		assertEquals(Integer.valueOf(5), list[1].getProperty(pd).getValue());
		
		// Neither alternative is an equality; the expected value is 0, which already meets pdi <
		// 4.
		path = EnvHelper.createValidPath(ctx, td1, "T1[pdi < 4 | pdi > 5]");
		element = Evaluator.extendElementCascade(null, path, ctx);
		element.setElement(tm1.newElement());
		element.hasNewValue = true;
		Evaluator.executeElementCascade(element, null, true, false, ctx);
		assertEquals("T1(2): {T1[pdi < 4 | pdi > 5]:T1(2)}", element.toString());
		
		list = tm1.getElements();
		assertEquals(3, list.length);
		assertEquals(2, list[2].pk);
		assertEquals(Integer.valueOf(0), list[2].getProperty(pd).getValue());
	}

	@Test
	public void testAdaptElementToANDFilter() throws Exception {
		Environment env = EnvHelper.prepareTestEnvironment();
		
		VariablesManager vMgr = (VariablesManager) env.getComponent("VariablesManager");
		EvaluationContext ctx = vMgr.globalContext;
		
		MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");
		MetaModel mm = mmm.getMetaModel();
		
		ModelKernelManager mgr = (ModelKernelManager) env.getComponent("KernelManager");
		
		TypeDefinition td1 = new TypeDefinition();
		td1.setName("T1");
		mm.addType(td1);
		
		PropertyDefinition pd1 = new PropertyDefinition(td1, "pdi1", mm.getType("Integer"));
		PropertyDefinition pd2 = new PropertyDefinition(td1, "pdi2", mm.getType("Integer"));
		
		// Create first element
		TypeManager tm1 = mgr.getTypeManager(td1);
		
		// Both parts of the AND are equalities on different properties, so the same element must
		// end with pdi1 = 5 and pdi2 = 3.
		IOperand path = EnvHelper.createValidPath(ctx, td1, "T1[pdi1 = 5 & pdi2 = 3]");
		EvaluationResultSegment element = Evaluator.extendElementCascade(null, path, ctx);
		element.setElement(tm1.newElement());
		element.hasNewValue = true;
		Evaluator.executeElementCascade(element, null, true, false, ctx);
		assertEquals("T1(0): {T1[pdi1 = 5 & pdi2 = 3]:T1(0)}", element.toString());
		
		TypedElement[] list = tm1.getElements();
		assertEquals(1, list.length);
		assertEquals(0, list[0].pk);
		assertEquals(Integer.valueOf(5), list[0].getProperty(pd1).getValue());
		assertEquals(Integer.valueOf(3), list[0].getProperty(pd2).getValue());
	}
	
	@Test
	public void testAdaptElementToBooleanFilter() throws Exception {
		Environment env = EnvHelper.prepareTestEnvironment();
		
		VariablesManager vMgr = (VariablesManager) env.getComponent("VariablesManager");
		EvaluationContext ctx = vMgr.globalContext;
		
		MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");
		MetaModel mm = mmm.getMetaModel();
		
		ModelKernelManager mgr = (ModelKernelManager) env.getComponent("KernelManager");
		
		TypeDefinition td1 = new TypeDefinition();
		td1.setName("T1");
		mm.addType(td1);
		
		PropertyDefinition pd = new PropertyDefinition(td1, "pdb", mm.getType("Boolean"));
		
		// Create first element
		TypeManager tm1 = mgr.getTypeManager(td1);
		
		// A bare Boolean property used as the filter is the condition itself, so the new element
		// is expected to end with pdb set to true.
		IOperand path = EnvHelper.createValidPath(ctx, td1, "T1[pdb]");
		EvaluationResultSegment element = Evaluator.extendElementCascade(null, path, ctx);
		element.setElement(tm1.newElement());
		element.hasNewValue = true;
		Evaluator.executeElementCascade(element, null, true, false, ctx);
		assertEquals("T1(0): {T1[pdb]:T1(0)}", element.toString());
		
		TypedElement[] list = tm1.getElements();
		assertEquals(1, list.length);
		assertEquals(0, list[0].pk);
		assertEquals(Boolean.valueOf(true), list[0].getProperty(pd).getValue());
	}
	
	@Test
	public void testAdaptElementToCPathFilter() throws Exception {
		Environment env = EnvHelper.prepareTestEnvironment();
		
		VariablesManager vMgr = (VariablesManager) env.getComponent("VariablesManager");
		EvaluationContext ctx = vMgr.globalContext;
		
		MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");
		MetaModel mm = mmm.getMetaModel();
		
		ModelKernelManager mgr = (ModelKernelManager) env.getComponent("KernelManager");
		
		// The controlled path manager is added to the environment and initialized before pdcp's
		// type is built from it below.
		ControlledPathTypeManager cmgr = new ControlledPathTypeManager();
		env.addComponent(cmgr);
		cmgr.initialize(env);
		
		TypeDefinition td1 = new TypeDefinition();
		td1.setName("T1");
		
		TypeDefinition td2 = new TypeDefinition();
		td2.setName("T2");
		
		mm.addType(td1);
		mm.addType(td2);
		
		// pdc1 and pdp1 are to-many mutual reverses on T1, so a link along pdc1 can be walked back
		// along pdp1, as the controlled path does.
		PropertyDefinition pdc1 = new PropertyDefinition(td1,"pdc1",td1);
		PropertyDefinition pdp1 = new PropertyDefinition(td1,"pdp1",td1);
		pdc1.setToMany(true);
		pdp1.setToMany(true);
		pdc1.reverse = pdp1;
		pdp1.reverse = pdc1;
		
		// pd12 and pd21 link T1 and T2 in both directions, and pdc2 and pdp2 below do the same on
		// T2.
		PropertyDefinition pd12 = new PropertyDefinition(td1,"pd12",td2);
		PropertyDefinition pd21 = new PropertyDefinition(td2,"pd21",td1);
		pd12.setToMany(true);
		pd21.setToMany(true);
		pd12.reverse = pd21;
		pd21.reverse = pd12;
		
		PropertyDefinition pdc2 = new PropertyDefinition(td2,"pdc2",td2);
		PropertyDefinition pdp2 = new PropertyDefinition(td2,"pdp2",td2);
		pdc2.setToMany(true);
		pdp2.setToMany(true);
		pdc2.reverse = pdp2;
		pdp2.reverse = pdc2;
		
		// pdcp starts as a string property; its values hold the chain pdp2.pd21.pdp1, and its type
		// is then replaced by one the manager builds from pdcp itself.
		PropertyDefinition pdcp = new PropertyDefinition(td2,"pdcp",
				BaseTypeFactory.getStringType());
		pdcp.setValues("pdp2.pd21.pdp1");
		pdcp.setType(cmgr.getCPathType(pdcp));
		
		// Called once every property definition, including pdcp's new type, is in place.
		cmgr.initializeControlledPathTypeDefinitions();
		
		// Create first element
		TypeManager tm1 = mgr.getTypeManager(td1);
		
		// loadElement gives elements with the given pks: T1(0), T1(1), T2(0) and T2(1).
		TypedElement te10 = tm1.loadElement(0);
		TypedElement te11 = tm1.loadElement(1);
		
		TypeManager tm2 = mgr.getTypeManager(td2);
		
		TypedElement te20 = tm2.loadElement(0);
		TypedElement te21 = tm2.loadElement(1);
		
		// This builds the chain T1(0) -pdc1-> T1(1) -pd12-> T2(0) -pdc2-> T2(1), which the path
		// below follows.
		te10.relateForTest(pdc1, te11);
		te11.relateForTest(pd12, te20);
		te20.relateForTest(pdc2, te21);
		
		// T1[0] selects pk 0; pdc1 and pd12 resolve to the existing T1(1) and T2(0), and only the
		// filtered pdc2 segment stays empty.
		IOperand path = EnvHelper.createValidPath(ctx, "T1[0].pdc1.pd12.pdc2[cPath(pdcp)]");
		EvaluationResultSegment element = Evaluator.extendElementCascade(null, path, ctx);
		assertEquals("empty: {T1[0]:T1(0)} <- {pdc1:T1(1)} <- {pd12:T2(0)} <- {pdc2[cPath(pdcp)]:empty}",
				element.toString());
		
		// T2(1) is reachable over pdc2 but has no pdcp value, so the cPath filter above found no
		// match.
		TypedElement[] list = tm2.getElements();
		assertEquals(2, list.length);
		assertEquals(1, list[1].pk);
		assertEquals(null, list[1].getProperty(pdcp));
		
		// The new T2 is the third one, so it gets pk 2.
		element.setElement(tm2.newElement());
		element.hasNewValue = true;
		Evaluator.executeElementCascade(element, null, true, false, ctx);
		assertEquals("T2(2): {T1[0]:T1(0)} <- {pdc1:T1(1)} <- {pd12:T2(0)} <- {pdc2[cPath(pdcp)]:T2(2)}",
				element.toString());
		
		list = tm2.getElements();
		assertEquals(3, list.length);
		assertEquals(2, list[2].pk);
		
		// Trace: from T2(2), pdp2 leads to T2(0), pd21 to T1(1) and pdp1 to T1(0), so the path
		// lists these three in the order of pdp2.pd21.pdp1.
		ControlledPath cPath = (ControlledPath) list[2].getProperty(pdcp);
		assertEquals("[T2(0), T1(1), T1(0)]",Arrays.toString(cPath.getPathElements()));
		
		// the relation the path runs through is not cut from the to-many side either, and both sides stay
		try {
			PropertyHandler.unrelate(te11, pd12, te20);
			fail("a relation a controlled path runs through must not be cut");
		} catch (EvaluationException e) {
			// expected
		}
		// pd12 and pd21 are reverses, so the link is checked from each of its two elements.
		assertEquals(Arrays.asList(te20), PropertyHandler.getRelatedAsList(te11, pd12));
		assertEquals(Arrays.asList(te11), PropertyHandler.getRelatedAsList(te20, pd21));
	}
	
	@Test
	public void testAdaptElementUsingPreviousSegments() throws Exception {
		Environment env = EnvHelper.prepareTestEnvironment();
		
		VariablesManager vMgr = (VariablesManager) env.getComponent("VariablesManager");
		EvaluationContext ctx = vMgr.globalContext;
		
		MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");
		MetaModel mm = mmm.getMetaModel();
		
		ModelKernelManager mgr = (ModelKernelManager) env.getComponent("KernelManager");
		
		TypeDefinition td1 = new TypeDefinition();
		td1.setName("T1");
		
		TypeDefinition td2 = new TypeDefinition();
		td2.setName("T2");
		
		TypeDefinition td3 = new TypeDefinition();
		td3.setName("T3");
		
		mm.addType(td1);
		mm.addType(td2);
		mm.addType(td3);
		
		// pd12 is single-valued with no reverse, while pd23 and pd32 are to-many mutual reverses;
		// the filter below needs pd32 to get from a T3 back to its T2.
		PropertyDefinition pd12 = new PropertyDefinition(td1,"pd12",td2);
		PropertyDefinition pd23 = new PropertyDefinition(td2,"pd23",td3);
		PropertyDefinition pd32 = new PropertyDefinition(td3,"pd32",td2);
		pd23.reverse = pd32;
		pd32.reverse = pd23;
		
		pd23.setToMany(true);
		pd32.setToMany(true);
		
		PropertyDefinition pdi2 = new PropertyDefinition(td2,"pdi2",mm.getType("Integer"));
		PropertyDefinition pdi3 = new PropertyDefinition(td3,"pdi3",mm.getType("Integer"));
		
		// Create first elements
		TypeManager tm1 = mgr.getTypeManager(td1);
		TypedElement te1 = tm1.loadElement(0);
		
		TypeManager tm2 = mgr.getTypeManager(td2);
		TypedElement te2 = tm2.loadElement(0);
		
		te1.relateForTest(pd12, te2);
		// T2(0) holds pdi2 = 5, the value the new T3 must copy.
		te2.setProperty(pdi2, pdi2.adaptValue(5));
		
		TypeManager tm3 = mgr.getTypeManager(td3);
		
		// The right side pd32.pdi2 is read from the new T3 itself, so it can only give 5 once that
		// T3 is linked to T2(0) through pd23 and its reverse.
		IOperand path = EnvHelper.createValidPath(ctx, td1, "T1.pd12.pd23[pdi3 = pd32.pdi2]");
		EvaluationResultSegment element = Evaluator.extendElementCascade(null, path, ctx);
		assertEquals("empty: {T1:T1(0)} <- {pd12:T2(0)} <- {pd23[pdi3 = pd32.pdi2]:empty}",
				element.toString());
		element.setElement(tm3.newElement());
		element.hasNewValue = true;
		Evaluator.executeElementCascade(element, null, true, false, ctx);
		assertEquals("T3(0): {T1:T1(0)} <- {pd12:T2(0)} <- {pd23[pdi3 = pd32.pdi2]:T3(0)}",
				element.toString());
		
		TypedElement[] list3 = tm3.getElements();
		assertEquals(1, list3.length);
		assertEquals(0, list3[0].pk);
		// The 5 was read from T2(0).pdi2 over pd32.
		assertEquals(Integer.valueOf(5), list3[0].getProperty(pdi3).getValue());
	}

	@Test
	public void testAdaptMultipleSegments() throws Exception {
		Environment env = EnvHelper.prepareTestEnvironment();
		
		VariablesManager vMgr = (VariablesManager) env.getComponent("VariablesManager");
		EvaluationContext ctx = vMgr.globalContext;
		
		MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");
		MetaModel mm = mmm.getMetaModel();
		
		ModelKernelManager mgr = (ModelKernelManager) env.getComponent("KernelManager");
		
		TypeDefinition td1 = new TypeDefinition();
		td1.setName("T1");
		
		TypeDefinition td2 = new TypeDefinition();
		td2.setName("T2");
		
		TypeDefinition td3 = new TypeDefinition();
		td3.setName("T3");
		
		mm.addType(td1);
		mm.addType(td2);
		mm.addType(td3);
		
		// No references are kept, because the path uses these relations only by name.
		new PropertyDefinition(td1,"pd12",td2);
		new PropertyDefinition(td2,"pd23",td3);
		
		PropertyDefinition pdb2 = new PropertyDefinition(td2, "pdb2",mm.getType("Boolean"));
		PropertyDefinition pdb3 = new PropertyDefinition(td3,"pdb3",mm.getType("Boolean"));
		
		// Create first elements
		TypeManager tm1 = mgr.getTypeManager(td1);
		TypeManager tm2 = mgr.getTypeManager(td2);
		TypeManager tm3 = mgr.getTypeManager(td3);
		
		// Only T1(0) exists and no T2 or T3 is loaded, so both filtered segments start empty.
		tm1.loadElement(0);
		
		IOperand path = EnvHelper.createValidPath(ctx, td1, "T1.pd12[pdb2].pd23[pdb3]");
		EvaluationResultSegment element = Evaluator.extendElementCascade(null, path, ctx);
		assertEquals("empty: {T1:T1(0)} <- {pd12[pdb2]:empty} <- {pd23[pdb3]:empty}",
				element.toString());
		// Only the last segment gets a new element, so the T2 for the middle segment must come
		// from execution.
		element.setElement(tm3.newElement());
		element.hasNewValue = true;
		Evaluator.executeElementCascade(element, null, true, false, ctx);
		assertEquals("T3(0): {T1:T1(0)} <- {pd12[pdb2]:T2(0)} <- {pd23[pdb3]:T3(0)}",
				element.toString());
		
		// Execution created T2(0) for the middle segment and set pdb2 to true to meet its filter,
		// and it set pdb3 on T3(0) the same way.
		TypedElement[] list2 = tm2.getElements();
		assertEquals(1, list2.length);
		assertEquals(0, list2[0].pk);
		assertEquals(Boolean.valueOf(true), list2[0].getProperty(pdb2).getValue());
		
		TypedElement[] list3 = tm3.getElements();
		assertEquals(1, list3.length);
		assertEquals(0, list3[0].pk);
		assertEquals(Boolean.valueOf(true), list3[0].getProperty(pdb3).getValue());
	}

	@Test
	public void testAdaptElementToExtendedFilterNewElement() throws Exception {
		Environment env = EnvHelper.prepareTestEnvironment();
		
		VariablesManager vMgr = (VariablesManager) env.getComponent("VariablesManager");
		EvaluationContext ctx = vMgr.globalContext;
		
		MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");
		MetaModel mm = mmm.getMetaModel();
		
		ModelKernelManager mgr = (ModelKernelManager) env.getComponent("KernelManager");
		
		TypeDefinition td1 = new TypeDefinition();
		td1.setName("T1");
		
		TypeDefinition td2 = new TypeDefinition();
		td2.setName("T2");
		
		mm.addType(td1);
		mm.addType(td2);
		
		PropertyDefinition pd12 = new PropertyDefinition(td1,"pd12",td2);
		PropertyDefinition pd21 = new PropertyDefinition(td2,"pd21",td1);
		pd12.reverse = pd21;
		pd21.reverse = pd12;
		
		PropertyDefinition pdi2 = new PropertyDefinition(td2,"pdi2",mm.getType("Integer"));
		PropertyDefinition pdi3 = new PropertyDefinition(td2,"pdi3",mm.getType("Integer"));
		
		// Create first element
		TypeManager tm1 = mgr.getTypeManager(td1);
		TypedElement te1 = tm1.loadElement(0);
		
		TypeManager tm2 = mgr.getTypeManager(td2);
		
		EvaluationResultSegment cascade = null;
		IOperand path = EnvHelper.createValidPath(ctx, "T1.pd12");
		// T1(0) is loaded but has nothing on pd12, so the pd12 segment of this base cascade is
		// empty.
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		assertEquals("empty: {T1:T1(0)} <- {pd12:empty}",cascade.toString());
		
		// Extend cascade
		EvaluationResultSegment element = null;
		
		path = EnvHelper.createValidPath(ctx, td2, "[pdi2 = 5].pdi3");
		// Parsed against td2, the path adds its filter to the existing pd12 segment and appends a
		// pdi3 segment, as the toString below shows.
		element = Evaluator.extendElementCascade(cascade, path, ctx);
		assertEquals("empty: {T1:T1(0)} <- {pd12[pdi2 = 5]:empty} <- {pdi3:empty}",
				element.toString());
		
		// Here the last segment holds a plain value, 3 adapted to pdi3's type, instead of a new
		// element.
		element.setElement((IElement)pdi3.adaptValue(3));
		Evaluator.executeElementCascade(element, null, true, false, ctx);
		// Execution filled the empty pd12 segment with a new T2(0) that meets pdi2 = 5, and wrote
		// 3 into its pdi3.
		assertEquals("3: {T1:T1(0)} <- {pd12[pdi2 = 5]:T2(0)} <- {pdi3:3}",
				element.toString());
		
		TypedElement[] list = tm2.getElements();
		assertEquals(1, list.length);
		assertEquals(0, list[0].pk);
		
		// pd21 is the reverse of pd12, so the new T2(0) points back to te1.
		assertEquals(te1, list[0].getProperty(pd21).getValue());
		
		assertEquals(Integer.valueOf(5), list[0].getProperty(pdi2).getValue());
		assertEquals(Integer.valueOf(3), list[0].getProperty(pdi3).getValue());
	}

	@Test
	public void testAdaptElementToExtendedFilterExistingElement() {
		// TODO: Make sense? Remove?
	}

	@Test
	public void testAdaptElementToExtendedFilterMultipleExistingElements() throws Exception {
		Environment env = EnvHelper.prepareTestEnvironment();
		
		VariablesManager vMgr = (VariablesManager) env.getComponent("VariablesManager");
		EvaluationContext ctx = vMgr.globalContext;
		
		MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");
		MetaModel mm = mmm.getMetaModel();
		
		ModelKernelManager mgr = (ModelKernelManager) env.getComponent("KernelManager");
		
		// Changes are later collected from this history manager, and the editor initialized
		// against the same environment applies the edit.
		ModelHistoryManager hist = new ModelHistoryManager();
		env.addComponent(hist);
		
		ElementEditingManager editor = new ElementEditingManager();
		editor.initialize(env);
		
		TypeDefinition td1 = new TypeDefinition();
		td1.setName("T1");
		
		TypeDefinition td2 = new TypeDefinition();
		td2.setName("T2");
		
		mm.addType(td1);
		mm.addType(td2);
		
		// pd12 is to-many from T1 and pd21 is single-valued back, so T1(0) can hold the three T2
		// elements below.
		PropertyDefinition pd12 = new PropertyDefinition(td1,"pd12",td2);
		PropertyDefinition pd21 = new PropertyDefinition(td2,"pd21",td1);
		pd12.reverse = pd21;
		pd12.setToMany(true);
		pd21.reverse = pd12;
		
		PropertyDefinition pdi2 = new PropertyDefinition(td2,"pdi2",mm.getType("Integer"));
		PropertyDefinition pdi3 = new PropertyDefinition(td2,"pdi3",mm.getType("Integer"));
		
		mmm.assignIds();
		
		// Create first element
		TypeManager tm1 = mgr.getTypeManager(td1);
		TypedElement te1 = tm1.loadElement(0);
		
		TypeManager tm2 = mgr.getTypeManager(td2);
		TypedElement te20 = tm2.loadElement(0);
		TypedElement te21 = tm2.loadElement(1);
		TypedElement te22 = tm2.loadElement(2);
		
		te1.relateForTest(pd12, te20);
		te1.relateForTest(pd12, te21);
		te1.relateForTest(pd12, te22);
		
		// Only T2(1) gets pdi2 = 5, so it is the only element that meets the filter below.
		te21.setPropertyInternal(pdi2, pdi2.adaptValue(5));
		
		EvaluationResultSegment cascade = null;
		IOperand path = EnvHelper.createValidPath(ctx, "T1.pd12");
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		assertEquals("empty: {T1:T1(0)} <- {pd12:empty}",cascade.toString());
		
		// Listeners are hooked only after the setup, so the relations and the pdi2 value set so
		// far are not among the collected changes; only the later edit is.
		hist.hookEventUpdateListeners();
		// Extend cascade
		EvaluationResultSegment element = null;
		
		path = EnvHelper.createValidPath(ctx, td2, "[pdi2 = 5].pdi3");
		element = Evaluator.extendElementCascade(cascade, path, ctx);
		// Of the three elements on pd12, the filter selects T2(1), so the pdi3 segment shows its
		// current value 0 instead of empty.
		assertEquals("0: {T1:T1(0)} <- {pd12[pdi2 = 5]:T2(1)} <- {pdi3:0}",
				element.toString());
		
		// The editor writes 3 through the cascade that selected T2(1); no new T2 is made, and the
		// element count below stays at 3.
		editor.setElementValue(element, path, 3, ctx);
		Evaluator.executeElementCascade(element, null, true, false, ctx);
		assertEquals("3: {T1:T1(0)} <- {pd12[pdi2 = 5]:T2(1)} <- {pdi3:3}",
				element.toString());
		
		TypedElement[] list = tm2.getElements();
		assertEquals(3, list.length);
		
		assertEquals(Integer.valueOf(5), list[1].getProperty(pdi2).getValue());
		assertEquals(Integer.valueOf(3), list[1].getProperty(pdi3).getValue());
		
		ChangeRecord changes = new ChangeRecord();
		List<ModelChangeItem> list1 = hist.collectOverallChanges();
		for( ModelChangeItem item : list1 ) {
			changes.add(item);
		}
		// Exactly one change is recorded, the set of pdi3 on T2(1); pdi2 already held 5 and adds
		// no entry.
		assertEquals(1, list1.size());
		assertEquals("set    T2(1).pdi3: 3", list1.get(0).toString());
		
		hist.commitChanges(list1);
	}
	
	@Test
	public void testAdaptElementToVariableAsFilter() throws Exception {
		Environment env = EnvHelper.prepareTestEnvironment();
		
		VariablesManager vMgr = (VariablesManager) env.getComponent("VariablesManager");
		EvaluationContext ctx = vMgr.globalContext;
		
		MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");
		MetaModel mm = mmm.getMetaModel();
		
		ModelKernelManager mgr = (ModelKernelManager) env.getComponent("KernelManager");
		
		ModelHistoryManager hist = new ModelHistoryManager();
		env.addComponent(hist);
		
		ElementEditingManager editor = new ElementEditingManager();
		editor.initialize(env);
		
		TypeDefinition td1 = new TypeDefinition();
		td1.setName("T1");
		mm.addType(td1);
		
		PropertyDefinition pd = new PropertyDefinition(td1, "pdi", mm.getType("Integer"));
		
		// var1 is defined on T1 with a path that is only a filter; parseAllVariables runs after
		// addVariable and before any path names var1.
		VariableDefinition var = new VariableDefinition();
		var.name = "var1";
		var.type = td1.getName();
		var.path = "[pdi = 5]";
		
		ctx.validationCtx.addVariable(var);
		ctx.validationCtx.parseAllVariables();
		
		// Create first element
		TypeManager tm1 = mgr.getTypeManager(td1);
		
		IOperand path = EnvHelper.createValidPath(ctx, td1, "T1.var1");		
		EvaluationResultSegment element = Evaluator.extendElementCascade(null, path, ctx);
		// Naming var1 after T1 puts its filter into the T1 segment itself, so the result is the
		// single segment T1[pdi = 5].
		assertEquals("empty: {T1[pdi = 5]:empty}", element.toString());
		element.setElement(tm1.newElement());
		element.hasNewValue = true;
		element.lineContext = new EvaluationContext(ctx,ctx.validationCtx); // line context for executing the cascade
		Evaluator.executeElementCascade(element, null, true, false, ctx);
		assertEquals("T1(0): {T1[pdi = 5]:T1(0)}", element.toString());
		
		TypedElement[] list = tm1.getElements();
		assertEquals(1, list.length);
		assertEquals(0, list[0].pk);
		assertEquals(Integer.valueOf(5), list[0].getProperty(pd).getValue());			
	}
	
	@Test
	public void testAdaptElementToVariableFilter() throws Exception {
		Environment env = EnvHelper.prepareTestEnvironment();
		
		VariablesManager vMgr = (VariablesManager) env.getComponent("VariablesManager");
		EvaluationContext ctx = vMgr.globalContext;
		
		MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");
		MetaModel mm = mmm.getMetaModel();
		
		ModelKernelManager mgr = (ModelKernelManager) env.getComponent("KernelManager");
		
		ModelHistoryManager hist = new ModelHistoryManager();
		env.addComponent(hist);
		
		ElementEditingManager editor = new ElementEditingManager();
		editor.initialize(env);
		
		TypeDefinition td1 = new TypeDefinition();
		td1.setName("T1");
		
		TypeDefinition td2 = new TypeDefinition();
		td2.setName("T2");
		
		mm.addType(td1);
		mm.addType(td2);
		
		PropertyDefinition pd12 = new PropertyDefinition(td1,"pd12",td2);
		PropertyDefinition pd21 = new PropertyDefinition(td2,"pd21",td1);
		pd12.reverse = pd21;
		pd21.reverse = pd12;
		
		PropertyDefinition pdi = new PropertyDefinition(td2,"pdi",mm.getType("Integer"));
		
		VariableDefinition var = new VariableDefinition();
		var.name = "var1";
		var.type = td1.getName();
		// This variable's path goes one step further, over pd12, and its filter applies to the T2
		// side.
		var.path = "pd12[pdi = 5]";
		
		ctx.validationCtx.addVariable(var);
		ctx.validationCtx.parseAllVariables();
		
		// Create first element		
		TypeManager tm2 = mgr.getTypeManager(td2);
		
		IOperand path = EnvHelper.createValidPath(ctx, td1, "T1.var1");		
		EvaluationResultSegment element = Evaluator.extendElementCascade(null, path, ctx);
		// T1.var1 expands into two segments; no T1 element is loaded in this test, so even the T1
		// segment is empty.
		assertEquals("empty: {T1:empty} <- {pd12[pdi = 5]:empty}", element.toString());
		element.setElement(tm2.newElement());
		element.hasNewValue = true;
		Evaluator.executeElementCascade(element, null, true, false, ctx);
		// Execution supplied T1(0) for the first segment as well as placing the given T2(0) behind
		// pd12.
		assertEquals("T2(0): {T1:T1(0)} <- {pd12[pdi = 5]:T2(0)}", element.toString());
		
		TypedElement[] list = tm2.getElements();
		assertEquals(1, list.length);
		assertEquals(0, list[0].pk);
		// The new T2(0) got 5 from the filter pdi = 5 that came in through var1.
		assertEquals(Integer.valueOf(5), list[0].getProperty(pdi).getValue());				
	}
}
