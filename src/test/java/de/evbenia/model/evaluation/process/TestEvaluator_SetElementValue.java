/*
 * Tests setting values through evaluated paths with ElementEditingManager.setElementValue on a
 * metamodel built inside each test. Every test prepares an environment, adds a fresh
 * ModelHistoryManager and initializes the editor, then defines types and properties and loads
 * elements through their type managers. Each test evaluates a base cascade with
 * Evaluator.extendElementCascade and hooks the history listeners only after that; changes made
 * during setup therefore never show up in the collected lists. It then edits through a path and
 * compares the recorded ModelChangeItems by their string form, which pins both what gets created
 * and the order of creations and sets. The cases cover a plain property, an empty intermediate
 * reference, an ambiguous to-many reference, a path past the last element, and filters whose
 * equalities either select an existing element or become property values on new ones.
 */
package de.evbenia.model.evaluation.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.evbenia.core.notification.Notifier;
import de.evbenia.core.undo.UndoService;
import de.evbenia.environment.Environment;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.persistence.ModelChangeItem;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.TypeManager;
import de.evbenia.model.evaluation.entities.EditabilityCheckResult;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.entities.MetaModel;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.variables.process.VariablesManager;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Each test builds its own environment, metamodel and elements, so tests share only what startUp
 * and tearDown set up and clear.
 */
public class TestEvaluator_SetElementValue {

    @Before
    public void startUp() {
		// Any exception from starting the undo service is swallowed, so a failed start never stops
		// a test from running.
		try {
			new UndoService().start();
		} catch (Exception e) {
			// Nix
		}
    }

    @After
    public void tearDown() {
        // Notifier is reached statically, so its listeners outlive a single test; clearing them
        // after each test keeps listeners registered in one test from seeing the next test's
        // events.
        Notifier.removeAllListeners();
    }

	/**
	 * Base case: the path ends at an Integer property of an existing element, so the edit changes
	 * only that property and records a single change.
	 */
	@Test
	public void testSetElementValue() throws Exception {
		// The prepared environment supplies the variables, metamodel and kernel components, looked
		// up by name and cast; the Integer type used below also comes from its metamodel.
		Environment env = EnvHelper.prepareTestEnvironment();
		VariablesManager vMgr = (VariablesManager) env.getComponent("VariablesManager");
		// Every path in the test is parsed and evaluated against this global context.
		EvaluationContext ctx = vMgr.globalContext;
		MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");
		MetaModel mm = mmm.getMetaModel();
		ModelKernelManager mgr = (ModelKernelManager) env.getComponent("KernelManager");
		// A fresh history manager per test; setup changes made before hookEventUpdateListeners do
		// not appear in its collected lists.
		ModelHistoryManager hist = new ModelHistoryManager();
		env.addComponent(hist);
		// The editor is initialized only after the history component has been added to the
		// environment, the order every test keeps.
		ElementEditingManager editor = new ElementEditingManager();
		editor.initialize(env);
		// Here the type is added to the metamodel before it gets its name; the other tests name it
		// first, and both orders let the path "T1" resolve.
		TypeDefinition td1 = new TypeDefinition();
		mm.addType(td1);
		td1.setName("T1");
		// Constructing the definition with T1 as owner is enough for the path parser to find pdi
		// by name; no separate registration call appears.
		PropertyDefinition pdi = new PropertyDefinition(td1, "pdi", mm.getType("Integer"));
		TypeManager tm1 = mgr.getTypeManager(td1);
		// The argument of loadElement shows up as the number in the element's string form, here
		// T1(0).
		TypedElement te1 = tm1.loadElement(0);
		// The starting value 1 is set before the history hook, so it is not among the collected
		// changes.
		te1.setProperty(pdi, pdi.adaptValue(1));
		IOperand path = EnvHelper.createValidPath(ctx, "T1[0].pdi");
		EvaluationResultSegment cascade = null;
		// With a null start the whole path is evaluated; the string gives the result value 1, then
		// one segment per step: T1[0] yields T1(0) and pdi yields 1.
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		assertEquals("1: {T1[0]:T1(0)} <- {pdi:1}", cascade.toString());
		hist.hookEventUpdateListeners();
		// With the true flag the check reports no error; the test pins the type code 5 returned
		// for this property path.
		EditabilityCheckResult result = EditabilityTester.testPropertyEditability(path, true);
		assertTrue(result.error == null);
		assertEquals(5, result.type);
		// The evaluated cascade is passed back in, and the plain int 3 is handed over without
		// adaptValue; it is read back as Integer 3.
		editor.setElementValue(cascade, path, 3, ctx);
		assertEquals(Integer.valueOf(3), te1.getProperty(pdi).getValue());
		List<ModelChangeItem> list = hist.collectOverallChanges();
		// Exactly one change; "set" is padded with spaces to the seven-character width of "create
		// " and "insert ".
		assertEquals(1, list.size());
		assertEquals("set    T1(0).pdi: 3", list.get(0).toString());
		// The collected list is committed through the same history manager, as each test with
		// recorded changes does.
		hist.commitChanges(list);
	}

	/**
	 * An intermediate reference that is still empty gets a newly created element before the final
	 * property is set on it.
	 */
	@Test
	public void testSetElementValueWithNewIntermediate() throws Exception {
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
		// pd12 and pd21 are each other's reverse, so linking T1 to T2 through pd12 also records
		// the matching pd21 set on the T2 side.
		PropertyDefinition pd12 = new PropertyDefinition(td1, "pd12", td2);
		PropertyDefinition pd21 = new PropertyDefinition(td2, "pd21", td1);
		pd12.reverse = pd21;
		pd21.reverse = pd12;
		PropertyDefinition pdi = new PropertyDefinition(td2, "pdi", mm.getType("Integer"));
		// The expected lists in this file are consistent with creations first, then sets grouped
		// by element and ordered by ascending property id within one element, here pd21 with id 2
		// before pdi with id 3.
		td1.id = 1;
		td2.id = 2;
		pd12.id = 1;
		pd21.id = 2;
		pdi.id = 3;
		TypeManager tm1 = mgr.getTypeManager(td1);
		// The only T1 element gets id 2; T2 starts with no elements at all.
		tm1.loadElement(2);
		TypeManager tm2 = mgr.getTypeManager(td2);
		EvaluationResultSegment cascade = null;
		// A bare type name without index resolves to the single loaded element, T1(2).
		IOperand path = EnvHelper.createValidPath(ctx, "T1");
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		assertEquals("T1(2): {T1:T1(2)}", cascade.toString());
		hist.hookEventUpdateListeners();
		// This overload takes T1 as the starting type, so "pd12.pdi" is read relative to a T1
		// element, the one supplied by the cascade.
		path = EnvHelper.createValidPath(ctx, td1, "pd12.pdi");
		// pd12 of T1(2) is empty, so the editor has to create a T2, link it both ways and then set
		// pdi to 3.
		editor.setElementValue(cascade, path, 3, ctx);
		TypedElement[] te2s = tm2.getElements();
		// Exactly one T2 was created; it is fetched from its type manager because the test holds
		// no other reference to it.
		assertEquals(1, te2s.length);
		TypedElement te2 = te2s[0];
		assertEquals(Integer.valueOf(3), te2.getProperty(pdi).getValue());
		List<ModelChangeItem> list = hist.collectOverallChanges();
		// Four changes: creating T2(0), the first id for a type with no elements, both reference
		// sides, then the value.
		assertEquals(4, list.size());
		assertEquals("create T2(0)", list.get(0).toString());
		assertEquals("set    T1(2).pd12: T2(0)", list.get(1).toString());
		assertEquals("set    T2(0).pd21: T1(2)", list.get(2).toString());
		assertEquals("set    T2(0).pdi: 3", list.get(3).toString());
		hist.commitChanges(list);
	}

	/**
	 * A to-many reference with two targets offers no unique element, so the unindexed edit must
	 * fail and the indexed one must change only the chosen element.
	 */
	@Test
	public void testFailNoUniqueBaseElement() throws Exception {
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
		PropertyDefinition pd12 = new PropertyDefinition(td1, "pd12", td2);
		PropertyDefinition pd21 = new PropertyDefinition(td2, "pd21", td1);
		pd12.reverse = pd21;
		pd21.reverse = pd12;
		// Only pd12 is to-many; its reverse pd21 stays single-valued.
		pd12.setToMany(true);
		pd12.id = 1;
		pd21.id = 2;
		PropertyDefinition pdi = new PropertyDefinition(td2, "pdi", mm.getType("Integer"));
		pdi.id = 3;
		TypeManager tm1 = mgr.getTypeManager(td1);
		TypedElement te1 = tm1.loadElement(1);
		TypeManager tm2 = mgr.getTypeManager(td2);
		// T1(1) will be related to T2(2) and T2(3), which carry the distinct values 22 and 33 so
		// the edited element can be told apart.
		TypedElement te2 = tm2.loadElement(2);
		TypedElement te3 = tm2.loadElement(3);
		// These links are made before the history hook, so they are not part of the collected
		// lists.
		te1.relateForTest(pd12, te2);
		te1.relateForTest(pd12, te3);
		te2.setProperty(pdi, pdi.adaptValue(22));
		te3.setProperty(pdi, pdi.adaptValue(33));
		EvaluationResultSegment cascade = null;
		IOperand path = EnvHelper.createValidPath(ctx, "T1");
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		assertEquals("T1(1): {T1:T1(1)}", cascade.toString());
		hist.hookEventUpdateListeners();
		try {
			// Without an index, pd12 yields two T2 candidates; setElementValue must throw instead
			// of picking one.
			path = EnvHelper.createValidPath(ctx, td1, "pd12.pdi");
			editor.setElementValue(cascade, path, 3, ctx);
			fail("Should be an exception here.");
		} catch (EvaluationException e) {
			// The expected text starts with a newline and is a message key whose argument is the
			// type-label key for T2.
			assertEquals("\nEvaluationEditingProblems.MultipleCandidates.Msg(MetaModel.typeLabel.Text(T2))",
					e.getMessage());
		}
		// The failed call must leave no recorded change behind.
		assertEquals(0, hist.collectOverallChanges().size());
		// Index 0 selects T2(2), the first related element, so only its value goes from 22 to 3.
		path = EnvHelper.createValidPath(ctx, td1, "pd12[0].pdi");
		editor.setElementValue(cascade, path, 3, ctx);
		assertEquals(Integer.valueOf(3), te2.getProperty(pdi).getValue());
		List<ModelChangeItem> list = hist.collectOverallChanges();
		assertEquals(1, list.size());
		// Only T2(2) is touched; T2(3) keeps 33 and produces no change.
		assertEquals("set    T2(2).pdi: 3", list.get(0).toString());
		hist.commitChanges(list);
	}

	/**
	 * An index past the last element yields an empty cascade, and setting a value through it fails
	 * without recording anything.
	 */
	@Test
	public void testWrongPath() throws Exception {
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
		TypeManager tm1 = mgr.getTypeManager(td1);
		// One T1 element sits at position 0, so T1[1] points past the end.
		tm1.loadElement(0);
		IOperand path = EnvHelper.createValidPath(ctx, "T1[1]");
		EvaluationResultSegment cascade = null;
		// Evaluation itself does not throw for the missing element; it returns a cascade whose
		// result and only segment are empty.
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		assertEquals("empty: {T1[1]:empty}", cascade.toString());
		hist.hookEventUpdateListeners();
		try {
			// The same path is used for the edit, so there is no element to write to and a
			// WrongPath error naming "T1[1]" is expected.
			editor.setElementValue(cascade, path, 3, ctx);
			fail("Should be an exception here.");
		} catch (EvaluationException e) {
			assertEquals("\nERROR in : EvaluationCoverMessages.WrongPath.Msg(T1[1])", e
					.getMessage());
		}
		// Nothing may be recorded for the failed edit.
		assertEquals(0, hist.collectOverallChanges().size());
	}

	/**
	 * A reference is set to an element created beforehand, not to one the editor creates on its
	 * own.
	 */
	@Test
	public void testSetSeveralElements() throws Exception {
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
		PropertyDefinition pd12 = new PropertyDefinition(td1, "pd12", td2);
		PropertyDefinition pd21 = new PropertyDefinition(td2, "pd21", td1);
		pd12.reverse = pd21;
		pd21.reverse = pd12;
		PropertyDefinition pdi2 = new PropertyDefinition(td2, "pdi2", mm.getType("Integer"));
		td1.id = 1;
		td2.id = 2;
		pd12.id = 1;
		pd21.id = 2;
		pdi2.id = 3;
		TypeManager tm1 = mgr.getTypeManager(td1);
		tm1.loadElement(0);
		EvaluationResultSegment cascade = null;
		IOperand path = EnvHelper.createValidPath(ctx, "T1");
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		assertEquals("T1(0): {T1:T1(0)}", cascade.toString());
		hist.hookEventUpdateListeners();
		path = EnvHelper.createValidPath(ctx, "T2");
		// newElement runs after the history hook, so the T2 creation is recorded and heads the
		// list; the returned segment carries the new element.
		EvaluationResultSegment element1 = editor.newElement(null, path, null, null, ctx);
		// The relative path names T1 again before pd12 and still targets T1(0), the element from
		// the cascade.
		path = EnvHelper.createValidPath(ctx, td1, "T1.pd12");
		// The value is a TypedElement instead of a number; assigning it to pd12 also records the
		// reverse pd21 link.
		editor.setElementValue(cascade, path, element1.getElement(), ctx);
		List<ModelChangeItem> list = hist.collectOverallChanges();
		// Three changes: the creation from newElement, then the forward and the reverse link.
		assertEquals(3, list.size());
		assertEquals("create T2(0)", list.get(0).toString());
		assertEquals("set    T1(0).pd12: T2(0)", list.get(1).toString());
		assertEquals("set    T2(0).pd21: T1(0)", list.get(2).toString());
		hist.commitChanges(list);
	}

	/**
	 * A filter on a reference that nothing matches is satisfied by creating the element and
	 * writing the filter's equality as a property value.
	 */
	@Test
	public void testAdaptFilterPrimitiveValue() throws Exception {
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
		td1.id = 1;
		td2.id = 2;
		mm.addType(td1);
		mm.addType(td2);
		PropertyDefinition pd12 = new PropertyDefinition(td1, "pd12", td2);
		PropertyDefinition pd21 = new PropertyDefinition(td2, "pd21", td1);
		pd12.reverse = pd21;
		pd21.reverse = pd12;
		pd12.id = 1;
		pd21.id = 2;
		// The local pd is reused, yet both pdi2 and pdi3 appear in the changes, so constructing a
		// definition is what attaches it to its owner type.
		PropertyDefinition pd = new PropertyDefinition(td2, "pdi2", mm.getType("Integer"));
		pd.id = 3;
		pd = new PropertyDefinition(td2, "pdi3", mm.getType("Integer"));
		pd.id = 4;
		TypeManager tm1 = mgr.getTypeManager(td1);
		// The element gets id 1 while the path uses index 0: "T1[0]" picks by position and yields
		// T1(1).
		tm1.loadElement(1);
		EvaluationResultSegment cascade = null;
		IOperand path = EnvHelper.createValidPath(ctx, "T1[0]");
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		assertEquals("T1(1): {T1[0]:T1(1)}", cascade.toString());
		hist.hookEventUpdateListeners();
		// No T2 has pdi3 = 5, so a new T2 is created and linked, then gets pdi3 = 5 from the
		// filter next to the target value pdi2 = 3.
		path = EnvHelper.createValidPath(ctx, td1, "T1.pd12[pdi3 = 5].pdi2");
		editor.setElementValue(cascade, path, 3, ctx);
		List<ModelChangeItem> list = hist.collectOverallChanges();
		// Five changes; on T2(0), pdi2 with id 3 comes before pdi3 with id 4, although pdi3 comes
		// from the filter.
		assertEquals(5, list.size());
		assertEquals("create T2(0)", list.get(0).toString());
		assertEquals("set    T1(1).pd12: T2(0)", list.get(1).toString());
		assertEquals("set    T2(0).pd21: T1(1)", list.get(2).toString());
		assertEquals("set    T2(0).pdi2: 3", list.get(3).toString());
		assertEquals("set    T2(0).pdi3: 5", list.get(4).toString());
		hist.commitChanges(list);
	}

	/**
	 * The filter reaches through pd23 to an existing T3 that already satisfies it, so that T3 is
	 * linked instead of a new one being created.
	 */
	@Test
	public void testAdaptFilterDependentTypeExisting() throws Exception {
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
		TypeDefinition td3 = new TypeDefinition();
		td3.setName("T3");
		td1.id = 1;
		td2.id = 2;
		td3.id = 3;
		mm.addType(td1);
		mm.addType(td2);
		mm.addType(td3);
		// T3 gets T2 as its host type; the Independent tests below omit this and expect the same
		// changes apart from the id of the T1 element.
		td3.hostType = td2;
		PropertyDefinition pd12 = new PropertyDefinition(td1, "pd12", td2);
		PropertyDefinition pd21 = new PropertyDefinition(td2, "pd21", td1);
		pd12.reverse = pd21;
		pd21.reverse = pd12;
		pd12.id = 1;
		pd21.id = 2;
		PropertyDefinition pd23 = new PropertyDefinition(td2, "pd23", td3);
		PropertyDefinition pd32 = new PropertyDefinition(td3, "pd32", td2);
		pd23.reverse = pd32;
		pd32.reverse = pd23;
		pd23.id = 3;
		pd32.id = 4;
		PropertyDefinition pd = new PropertyDefinition(td2, "pdi2", mm.getType("Integer"));
		pd.id = 5;
		// After this reassignment pd is the pdi3 definition, so the value 5 set below lands on
		// T3(0).pdi3.
		pd = new PropertyDefinition(td3, "pdi3", mm.getType("Integer"));
		pd.id = 6;
		TypeManager tm1 = mgr.getTypeManager(td1);
		tm1.loadElement(1);
		TypeManager tm3 = mgr.getTypeManager(td3);
		TypedElement te3 = tm3.loadElement(0);
		// Set before the history hook, so T3(0) already matches pd23.pdi3 = 5 when the edit runs
		// and the set itself is not collected.
		te3.setProperty(pd, pd.adaptValue(5));
		EvaluationResultSegment cascade = null;
		IOperand path = EnvHelper.createValidPath(ctx, "T1[0]");
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		assertEquals("T1(1): {T1[0]:T1(1)}", cascade.toString());
		hist.hookEventUpdateListeners();
		// The filter's left side is itself a path, pd23.pdi3, evaluated from the T2 side.
		path = EnvHelper.createValidPath(ctx, td1, "T1.pd12[pd23.pdi3 = 5].pdi2");
		editor.setElementValue(cascade, path, 3, ctx);
		List<ModelChangeItem> list = hist.collectOverallChanges();
		// Six changes: only T2(0) is created; T3(0) gets just the reverse pd32 link, and no pdi3
		// set appears for it.
		assertEquals(6, list.size());
		assertEquals("create T2(0)", list.get(0).toString());
		assertEquals("set    T1(1).pd12: T2(0)", list.get(1).toString());
		assertEquals("set    T2(0).pd21: T1(1)", list.get(2).toString());
		assertEquals("set    T2(0).pd23: T3(0)", list.get(3).toString());
		assertEquals("set    T2(0).pdi2: 3", list.get(4).toString());
		assertEquals("set    T3(0).pd32: T2(0)", list.get(5).toString());
		hist.commitChanges(list);
	}

	/**
	 * Same schema as the existing-T3 test, but no T3 is loaded, so both the T2 and the T3 in the
	 * filter path must be created.
	 */
	@Test
	public void testAdaptFilterDependentTypeNew() throws Exception {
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
		TypeDefinition td3 = new TypeDefinition();
		td3.setName("T3");
		td1.id = 1;
		td2.id = 2;
		td3.id = 3;
		mm.addType(td1);
		mm.addType(td2);
		mm.addType(td3);
		td3.hostType = td2;
		PropertyDefinition pd12 = new PropertyDefinition(td1, "pd12", td2);
		PropertyDefinition pd21 = new PropertyDefinition(td2, "pd21", td1);
		pd12.reverse = pd21;
		pd21.reverse = pd12;
		pd12.id = 1;
		pd21.id = 2;
		PropertyDefinition pd23 = new PropertyDefinition(td2, "pd23", td3);
		PropertyDefinition pd32 = new PropertyDefinition(td3, "pd32", td2);
		pd23.reverse = pd32;
		pd32.reverse = pd23;
		pd23.id = 3;
		pd32.id = 4;
		PropertyDefinition pd = new PropertyDefinition(td2, "pdi2", mm.getType("Integer"));
		pd.id = 5;
		pd = new PropertyDefinition(td3, "pdi3", mm.getType("Integer"));
		pd.id = 6;
		TypeManager tm1 = mgr.getTypeManager(td1);
		// Only T1(1) exists before the edit; T2 and T3 start empty.
		tm1.loadElement(1);
		EvaluationResultSegment cascade = null;
		IOperand path = EnvHelper.createValidPath(ctx, "T1[0]");
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		assertEquals("T1(1): {T1[0]:T1(1)}", cascade.toString());
		hist.hookEventUpdateListeners();
		path = EnvHelper.createValidPath(ctx, td1, "T1.pd12[pd23.pdi3 = 5].pdi2");
		// Both missing levels are created by this single call.
		editor.setElementValue(cascade, path, 3, ctx);
		List<ModelChangeItem> list = hist.collectOverallChanges();
		// Eight changes: both creations first, T2 before T3, then the sets, with T3(0) receiving
		// the reverse link and pdi3 = 5 from the filter.
		assertEquals(8, list.size());
		assertEquals("create T2(0)", list.get(0).toString());
		assertEquals("create T3(0)", list.get(1).toString());
		assertEquals("set    T1(1).pd12: T2(0)", list.get(2).toString());
		assertEquals("set    T2(0).pd21: T1(1)", list.get(3).toString());
		assertEquals("set    T2(0).pd23: T3(0)", list.get(4).toString());
		assertEquals("set    T2(0).pdi2: 3", list.get(5).toString());
		assertEquals("set    T3(0).pd32: T2(0)", list.get(6).toString());
		assertEquals("set    T3(0).pdi3: 5", list.get(7).toString());
		hist.commitChanges(list);
	}

	/**
	 * Like the dependent existing test but without the host type relation between T3 and T2.
	 */
	@Test
	public void testAdaptFilterIndependentTypeExisting() throws Exception {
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
		td1.id = 1;
		TypeDefinition td2 = new TypeDefinition();
		td2.setName("T2");
		td2.id = 2;
		TypeDefinition td3 = new TypeDefinition();
		td3.setName("T3");
		td3.id = 3;
		mm.addType(td1);
		mm.addType(td2);
		mm.addType(td3);
		PropertyDefinition pd12 = new PropertyDefinition(td1, "pd12", td2);
		PropertyDefinition pd21 = new PropertyDefinition(td2, "pd21", td1);
		pd12.reverse = pd21;
		pd21.reverse = pd12;
		pd12.id = 1;
		pd21.id = 2;
		PropertyDefinition pd23 = new PropertyDefinition(td2, "pd23", td3);
		PropertyDefinition pd32 = new PropertyDefinition(td3, "pd32", td2);
		pd23.reverse = pd32;
		pd32.reverse = pd23;
		pd23.id = 3;
		pd32.id = 4;
		PropertyDefinition pd = new PropertyDefinition(td2, "pdi2", mm.getType("Integer"));
		pd.id = 5;
		pd = new PropertyDefinition(td3, "pdi3", mm.getType("Integer"));
		pd.id = 6;
		TypeManager tm1 = mgr.getTypeManager(td1);
		tm1.loadElement(0);
		TypeManager tm3 = mgr.getTypeManager(td3);
		TypedElement te3 = tm3.loadElement(0);
		// pd is the pdi3 definition here, so T3(0) already satisfies pd23.pdi3 = 5.
		te3.setProperty(pd, pd.adaptValue(5));
		EvaluationResultSegment cascade = null;
		IOperand path = EnvHelper.createValidPath(ctx, "T1[0]");
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		assertEquals("T1(0): {T1[0]:T1(0)}", cascade.toString());
		hist.hookEventUpdateListeners();
		path = EnvHelper.createValidPath(ctx, td1, "T1.pd12[pd23.pdi3 = 5].pdi2");
		editor.setElementValue(cascade, path, 3, ctx);
		List<ModelChangeItem> list = hist.collectOverallChanges();
		// The same six changes as the dependent variant, with T1(0) in place of T1(1).
		assertEquals(6, list.size());
		assertEquals("create T2(0)", list.get(0).toString());
		assertEquals("set    T1(0).pd12: T2(0)", list.get(1).toString());
		assertEquals("set    T2(0).pd21: T1(0)", list.get(2).toString());
		assertEquals("set    T2(0).pd23: T3(0)", list.get(3).toString());
		assertEquals("set    T2(0).pdi2: 3", list.get(4).toString());
		assertEquals("set    T3(0).pd32: T2(0)", list.get(5).toString());
		hist.commitChanges(list);
	}

	/**
	 * Without any T3, the editor must create both T2(0) and T3(0) and write pdi3 = 5 on the new
	 * T3.
	 */
	@Test
	public void testAdaptFilterIndependentTypeNew() throws Exception {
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
		td1.id = 1;
		TypeDefinition td2 = new TypeDefinition();
		td2.setName("T2");
		td2.id = 2;
		TypeDefinition td3 = new TypeDefinition();
		td3.setName("T3");
		td3.id = 3;
		mm.addType(td1);
		mm.addType(td2);
		mm.addType(td3);
		PropertyDefinition pd12 = new PropertyDefinition(td1, "pd12", td2);
		PropertyDefinition pd21 = new PropertyDefinition(td2, "pd21", td1);
		pd12.reverse = pd21;
		pd21.reverse = pd12;
		pd12.id = 1;
		pd21.id = 2;
		PropertyDefinition pd23 = new PropertyDefinition(td2, "pd23", td3);
		PropertyDefinition pd32 = new PropertyDefinition(td3, "pd32", td2);
		pd23.reverse = pd32;
		pd32.reverse = pd23;
		pd23.id = 3;
		pd32.id = 4;
		PropertyDefinition pd = new PropertyDefinition(td2, "pdi2", mm.getType("Integer"));
		pd.id = 5;
		pd = new PropertyDefinition(td3, "pdi3", mm.getType("Integer"));
		pd.id = 6;
		TypeManager tm1 = mgr.getTypeManager(td1);
		tm1.loadElement(0);
		EvaluationResultSegment cascade = null;
		IOperand path = EnvHelper.createValidPath(ctx, "T1[0]");
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		assertEquals("T1(0): {T1[0]:T1(0)}", cascade.toString());
		hist.hookEventUpdateListeners();
		path = EnvHelper.createValidPath(ctx, td1, "T1.pd12[pd23.pdi3 = 5].pdi2");
		editor.setElementValue(cascade, path, 3, ctx);
		List<ModelChangeItem> list = hist.collectOverallChanges();
		// Eight changes, the same as the dependent new variant apart from the id of the T1
		// element.
		assertEquals(8, list.size());
		assertEquals("create T2(0)", list.get(0).toString());
		assertEquals("create T3(0)", list.get(1).toString());
		assertEquals("set    T1(0).pd12: T2(0)", list.get(2).toString());
		assertEquals("set    T2(0).pd21: T1(0)", list.get(3).toString());
		assertEquals("set    T2(0).pd23: T3(0)", list.get(4).toString());
		assertEquals("set    T2(0).pdi2: 3", list.get(5).toString());
		assertEquals("set    T3(0).pd32: T2(0)", list.get(6).toString());
		assertEquals("set    T3(0).pdi3: 5", list.get(7).toString());
		hist.commitChanges(list);
	}

	/**
	 * A conjunction of two equalities in the filter becomes two property values on the newly
	 * created T2.
	 */
	@Test
	public void testAdaptFilterPrimitiveValueAnd() throws Exception {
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
		td1.id = 1;
		td2.id = 2;
		mm.addType(td1);
		mm.addType(td2);
		PropertyDefinition pd12 = new PropertyDefinition(td1, "pd12", td2);
		PropertyDefinition pd21 = new PropertyDefinition(td2, "pd21", td1);
		pd12.reverse = pd21;
		pd21.reverse = pd12;
		pd12.id = 1;
		pd21.id = 2;
		PropertyDefinition pd = new PropertyDefinition(td2, "pdi2", mm.getType("Integer"));
		pd.id = 3;
		pd = new PropertyDefinition(td2, "pdi3", mm.getType("Integer"));
		pd.id = 4;
		pd = new PropertyDefinition(td2, "pdi4", mm.getType("Integer"));
		pd.id = 5;
		TypeManager tm1 = mgr.getTypeManager(td1);
		tm1.loadElement(1);
		EvaluationResultSegment cascade = null;
		IOperand path = EnvHelper.createValidPath(ctx, "T1[0]");
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		assertEquals("T1(1): {T1[0]:T1(1)}", cascade.toString());
		hist.hookEventUpdateListeners();
		// The & joins two conditions; both are written to the new T2, as pdi3 = 5 and pdi4 = 6.
		path = EnvHelper.createValidPath(ctx, td1, "T1.pd12[pdi3 = 5 & pdi4 = 6].pdi2");
		editor.setElementValue(cascade, path, 3, ctx);
		List<ModelChangeItem> list = hist.collectOverallChanges();
		// Six changes: creation, both link sides, then pdi2, pdi3 and pdi4 in ascending id order
		// 3, 4 and 5.
		assertEquals(6, list.size());
		assertEquals("create T2(0)", list.get(0).toString());
		assertEquals("set    T1(1).pd12: T2(0)", list.get(1).toString());
		assertEquals("set    T2(0).pd21: T1(1)", list.get(2).toString());
		assertEquals("set    T2(0).pdi2: 3", list.get(3).toString());
		assertEquals("set    T2(0).pdi3: 5", list.get(4).toString());
		assertEquals("set    T2(0).pdi4: 6", list.get(5).toString());
		hist.commitChanges(list);
	}

	/**
	 * An existing T3 satisfying both conditions of a conjunction is linked rather than created.
	 */
	@Test
	public void testAdaptFilterIndependentTypeExistingAnd() throws Exception {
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
		td1.id = 1;
		TypeDefinition td2 = new TypeDefinition();
		td2.setName("T2");
		td2.id = 2;
		TypeDefinition td3 = new TypeDefinition();
		td3.setName("T3");
		td3.id = 3;
		mm.addType(td1);
		mm.addType(td2);
		mm.addType(td3);
		PropertyDefinition pd12 = new PropertyDefinition(td1, "pd12", td2);
		PropertyDefinition pd21 = new PropertyDefinition(td2, "pd21", td1);
		pd12.reverse = pd21;
		pd21.reverse = pd12;
		pd12.id = 1;
		pd21.id = 2;
		PropertyDefinition pd23 = new PropertyDefinition(td2, "pd23", td3);
		PropertyDefinition pd32 = new PropertyDefinition(td3, "pd32", td2);
		pd23.reverse = pd32;
		pd32.reverse = pd23;
		pd23.id = 3;
		pd32.id = 4;
		PropertyDefinition pd = new PropertyDefinition(td2, "pdi2", mm.getType("Integer"));
		pd.id = 5;
		pd = new PropertyDefinition(td3, "pdi3", mm.getType("Integer"));
		pd.id = 6;
		// pdi4 keeps its own variable because both it and pdi3 get values on T3(0) below.
		PropertyDefinition pd4 = new PropertyDefinition(td3, "pdi4", mm.getType("Integer"));
		pd4.id = 7;
		TypeManager tm1 = mgr.getTypeManager(td1);
		tm1.loadElement(0);
		TypeManager tm3 = mgr.getTypeManager(td3);
		// Before the history hook T3(0) holds pdi3 = 5 and pdi4 = 6, matching both halves of the
		// filter.
		TypedElement te3 = tm3.loadElement(0);
		te3.setProperty(pd, pd.adaptValue(5));
		te3.setProperty(pd4, pd.adaptValue(6));
		EvaluationResultSegment cascade = null;
		IOperand path = EnvHelper.createValidPath(ctx, "T1[0]");
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		assertEquals("T1(0): {T1[0]:T1(0)}", cascade.toString());
		hist.hookEventUpdateListeners();
		path = EnvHelper
				.createValidPath(
						ctx,
						td1,
						"T1.pd12[pd23.pdi3 = 5 & pd23.pdi4 = 6].pdi2");
		editor.setElementValue(cascade, path, 3, ctx);
		List<ModelChangeItem> list = hist.collectOverallChanges();
		// Six changes with no T3 creation and no value set on T3(0); it only gains the reverse
		// pd32 link.
		assertEquals(6, list.size());
		assertEquals("create T2(0)", list.get(0).toString());
		assertEquals("set    T1(0).pd12: T2(0)", list.get(1).toString());
		assertEquals("set    T2(0).pd21: T1(0)", list.get(2).toString());
		assertEquals("set    T2(0).pd23: T3(0)", list.get(3).toString());
		assertEquals("set    T2(0).pdi2: 3", list.get(4).toString());
		assertEquals("set    T3(0).pd32: T2(0)", list.get(5).toString());
		hist.commitChanges(list);
	}

	/**
	 * With no T3 at all, a T2 and a T3 that carries both filter values must be created.
	 */
	@Test
	public void testAdaptFilterIndependentTypeNewAnd() throws Exception {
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
		td1.id = 1;
		TypeDefinition td2 = new TypeDefinition();
		td2.setName("T2");
		td2.id = 2;
		TypeDefinition td3 = new TypeDefinition();
		td3.setName("T3");
		td3.id = 3;
		mm.addType(td1);
		mm.addType(td2);
		mm.addType(td3);
		PropertyDefinition pd12 = new PropertyDefinition(td1, "pd12", td2);
		PropertyDefinition pd21 = new PropertyDefinition(td2, "pd21", td1);
		pd12.reverse = pd21;
		pd21.reverse = pd12;
		pd12.id = 1;
		pd21.id = 2;
		PropertyDefinition pd23 = new PropertyDefinition(td2, "pd23", td3);
		PropertyDefinition pd32 = new PropertyDefinition(td3, "pd32", td2);
		pd23.reverse = pd32;
		pd32.reverse = pd23;
		pd23.id = 3;
		pd32.id = 4;
		PropertyDefinition pd = new PropertyDefinition(td2, "pdi2", mm.getType("Integer"));
		pd.id = 5;
		pd = new PropertyDefinition(td3, "pdi3", mm.getType("Integer"));
		pd.id = 6;
		pd = new PropertyDefinition(td3, "pdi4", mm.getType("Integer"));
		pd.id = 7;
		TypeManager tm1 = mgr.getTypeManager(td1);
		tm1.loadElement(0);
		EvaluationResultSegment cascade = null;
		IOperand path = EnvHelper.createValidPath(ctx, "T1[0]");
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		assertEquals("T1(0): {T1[0]:T1(0)}", cascade.toString());
		hist.hookEventUpdateListeners();
		path = EnvHelper
				.createValidPath(
						ctx,
						td1,
						"T1.pd12[pd23.pdi3 = 5 & pd23.pdi4 = 6].pdi2");
		editor.setElementValue(cascade, path, 3, ctx);
		List<ModelChangeItem> list = hist.collectOverallChanges();
		// Nine changes: two creations, four link sides split over T1, T2 and T3, pdi2 on T2 and
		// both filter values on T3(0).
		assertEquals(9, list.size());
		assertEquals("create T2(0)", list.get(0).toString());
		assertEquals("create T3(0)", list.get(1).toString());
		assertEquals("set    T1(0).pd12: T2(0)", list.get(2).toString());
		assertEquals("set    T2(0).pd21: T1(0)", list.get(3).toString());
		assertEquals("set    T2(0).pd23: T3(0)", list.get(4).toString());
		assertEquals("set    T2(0).pdi2: 3", list.get(5).toString());
		assertEquals("set    T3(0).pd32: T2(0)", list.get(6).toString());
		assertEquals("set    T3(0).pdi3: 5", list.get(7).toString());
		assertEquals("set    T3(0).pdi4: 6", list.get(8).toString());
		hist.commitChanges(list);
	}

	/**
	 * An existing T3 that meets only one of the two conditions does not count as a match, so a
	 * second T3 is created.
	 */
	@Test
	public void testAdaptFilterIndependentTypeNewAnd_HalfThere() throws Exception {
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
		td1.id = 1;
		TypeDefinition td2 = new TypeDefinition();
		td2.setName("T2");
		td2.id = 2;
		TypeDefinition td3 = new TypeDefinition();
		td3.setName("T3");
		td3.id = 3;
		mm.addType(td1);
		mm.addType(td2);
		mm.addType(td3);
		PropertyDefinition pd12 = new PropertyDefinition(td1, "pd12", td2);
		PropertyDefinition pd21 = new PropertyDefinition(td2, "pd21", td1);
		pd12.reverse = pd21;
		pd21.reverse = pd12;
		pd12.id = 1;
		pd21.id = 2;
		PropertyDefinition pd23 = new PropertyDefinition(td2, "pd23", td3);
		PropertyDefinition pd32 = new PropertyDefinition(td3, "pd32", td2);
		pd23.reverse = pd32;
		pd32.reverse = pd23;
		pd23.id = 3;
		pd32.id = 4;
		PropertyDefinition pd = new PropertyDefinition(td2, "pdi2", mm.getType("Integer"));
		pd.id = 5;
		pd = new PropertyDefinition(td3, "pdi3", mm.getType("Integer"));
		pd.id = 6;
		pd = new PropertyDefinition(td3, "pdi4", mm.getType("Integer"));
		pd.id = 7;
		TypeManager tm1 = mgr.getTypeManager(td1);
		tm1.loadElement(0);
		TypeManager tm3 = mgr.getTypeManager(td3);
		TypedElement te3 = tm3.loadElement(0);
		// Only pdi3 = 5 is set on T3(0); pdi4 stays unset, so T3(0) fails the pd23.pdi4 = 6 half
		// of the filter.
		te3.setProperty(pd, pd.adaptValue(5));
		EvaluationResultSegment cascade = null;
		IOperand path = EnvHelper.createValidPath(ctx, "T1[0]");
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		assertEquals("T1(0): {T1[0]:T1(0)}", cascade.toString());
		hist.hookEventUpdateListeners();
		path = EnvHelper.createValidPath(ctx, td1, "T1.pd12[pd23.pdi3 = 5 & pd23.pdi4 = 6].pdi2");
		editor.setElementValue(cascade, path, 3, ctx);
		List<ModelChangeItem> list = hist.collectOverallChanges();
		// Nine changes as in the all-new case, but the new T3 gets id 1 since T3(0) exists, and
		// T3(0) itself records no change.
		assertEquals(9, list.size());
		assertEquals("create T2(0)", list.get(0).toString());
		assertEquals("create T3(1)", list.get(1).toString());
		assertEquals("set    T1(0).pd12: T2(0)", list.get(2).toString());
		assertEquals("set    T2(0).pd21: T1(0)", list.get(3).toString());
		assertEquals("set    T2(0).pd23: T3(1)", list.get(4).toString());
		assertEquals("set    T2(0).pdi2: 3", list.get(5).toString());
		assertEquals("set    T3(1).pd32: T2(0)", list.get(6).toString());
		assertEquals("set    T3(1).pdi3: 5", list.get(7).toString());
		assertEquals("set    T3(1).pdi4: 6", list.get(8).toString());
		hist.commitChanges(list);
	}

	/**
	 * The half-matching setup again, with pd23 made to-many to show how a link into a multi-valued
	 * reference is recorded.
	 */
	@Test
	public void testAdaptFilterIndependentTypeNewAnd_ToMany() throws Exception {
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
		td1.id = 1;
		TypeDefinition td2 = new TypeDefinition();
		td2.setName("T2");
		td2.id = 2;
		TypeDefinition td3 = new TypeDefinition();
		td3.setName("T3");
		td3.id = 3;
		mm.addType(td1);
		mm.addType(td2);
		mm.addType(td3);
		PropertyDefinition pd12 = new PropertyDefinition(td1, "pd12", td2);
		PropertyDefinition pd21 = new PropertyDefinition(td2, "pd21", td1);
		pd12.reverse = pd21;
		pd21.reverse = pd12;
		pd12.id = 1;
		pd21.id = 2;
		PropertyDefinition pd23 = new PropertyDefinition(td2, "pd23", td3);
		PropertyDefinition pd32 = new PropertyDefinition(td3, "pd32", td2);
		pd23.reverse = pd32;
		pd32.reverse = pd23;
		// Only pd23 becomes to-many; its reverse pd32 stays single-valued.
		pd23.setToMany(true);
		pd23.id = 3;
		pd32.id = 4;
		PropertyDefinition pd = new PropertyDefinition(td2, "pdi2", mm.getType("Integer"));
		pd.id = 5;
		pd = new PropertyDefinition(td3, "pdi3", mm.getType("Integer"));
		pd.id = 6;
		pd = new PropertyDefinition(td3, "pdi4", mm.getType("Integer"));
		pd.id = 7;
		TypeManager tm1 = mgr.getTypeManager(td1);
		tm1.loadElement(0);
		TypeManager tm3 = mgr.getTypeManager(td3);
		TypedElement te3 = tm3.loadElement(0);
		te3.setProperty(pd, pd.adaptValue(5));
		EvaluationResultSegment cascade = null;
		IOperand path = EnvHelper.createValidPath(ctx, "T1[0]");
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		assertEquals("T1(0): {T1[0]:T1(0)}", cascade.toString());
		hist.hookEventUpdateListeners();
		path = EnvHelper.createValidPath(ctx, td1, "T1.pd12[pd23.pdi3 = 5 & pd23.pdi4 = 6].pdi2");
		editor.setElementValue(cascade, path, 3, ctx);
		List<ModelChangeItem> list = hist.collectOverallChanges();
		// Nine changes in the same order as the single-valued case; only the pd23 entry differs.
		assertEquals(9, list.size());
		assertEquals("create T2(0)", list.get(0).toString());
		assertEquals("create T3(1)", list.get(1).toString());
		assertEquals("set    T1(0).pd12: T2(0)", list.get(2).toString());
		assertEquals("set    T2(0).pd21: T1(0)", list.get(3).toString());
		// The to-many pd23 records the addition as "insert", while the single-valued reverse pd32
		// on T3(1) is still a "set".
		assertEquals("insert T2(0).pd23: T3(1)", list.get(4).toString());
		assertEquals("set    T2(0).pdi2: 3", list.get(5).toString());
		assertEquals("set    T3(1).pd32: T2(0)", list.get(6).toString());
		assertEquals("set    T3(1).pdi3: 5", list.get(7).toString());
		assertEquals("set    T3(1).pdi4: 6", list.get(8).toString());
		hist.commitChanges(list);
	}
}
