/*
 * Exercises Evaluator.extendElementCascade, which turns a path operand into a chain of
 * EvaluationResultSegment objects, each holding one path step and the element it resolved to,
 * printed as "value: {step:element} <- {step:element}". Each test builds a fresh environment
 * through EnvHelper, registers types and properties in the meta model, loads elements through
 * per-type TypeManagers, then parses a path and checks the cascade text. A call with a null parent
 * builds a cascade from the first step; a call with an existing cascade must reuse its segments,
 * which the tests check through the identity or equality of parents. Further tests cover ambiguous
 * roots, unknown properties, paths that cannot be edited, and writing values back with
 * executeElementCascade.
 */
package de.evbenia.model.evaluation.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.evbenia.core.notification.Notifier;
import de.evbenia.core.undo.UndoService;
import de.evbenia.environment.Environment;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.TypeManager;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.MetaModel;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ruleparsing.process.Parser;
import de.evbenia.model.variables.process.VariablesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Each test creates its own environment through EnvHelper.prepareTestEnvironment, so ids such as
 * the 2 in T1(2) only have meaning inside one test.
 */
public class TestEvaluator_ExtendElementCascade {

	/**
	 * Starts an undo service before each test. Any exception from start is swallowed, so a failure
	 * there does not stop the test.
	 */
	@Before
	public void startUp() {
		try {
			new UndoService().start();
		} catch (Exception e) {
			// pass
		}
	}

	@After
	public void tearDown() {
		// removeAllListeners is called statically, so the listeners are shared state; clearing
		// them after each test keeps listeners registered during one test from receiving events in
		// the next.
		Notifier.removeAllListeners();
	}

	/**
	 * With exactly one T1 element loaded, the bare type path "T1" resolves to that element, giving
	 * a single segment whose value and element are both T1(2).
	 */
	@Test
	public void testDirectFitTypeSegment() throws Exception {

		// Typical Environment
		Environment env = EnvHelper.prepareTestEnvironment();
		// Every path below is resolved in the global context held by the variables manager.
		VariablesManager vMgr = (VariablesManager) env.getComponent("VariablesManager");

		// GlobalContext
		EvaluationContext ctx = vMgr.globalContext;
		MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");
		ModelKernelManager mgr = (ModelKernelManager) env.getComponent("KernelManager");

		// Types
		TypeDefinition td1 = new TypeDefinition();
		td1.setName("T1");
		// Path parsing later looks up "T1" by name, so the type is registered in the meta model
		// first.
		mmm.getMetaModel().addType(td1);
		TypeManager tm1 = mgr.getTypeManager(td1);

		// Elements
		TypedElement te = tm1.loadElement(2);

		// parse "T1"
		IOperand path = EnvHelper.createValidPath(ctx, "T1");

		// test
		EvaluationResultSegment cascade = null;
		// A null parent makes the evaluator build the cascade starting from the first path step.
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		// The expected text is the value, a colon, then each segment as {step:element}; here both
		// show the id 2 that was passed to loadElement.
		assertEquals("T1(2): {T1:T1(2)}", cascade.toString());
		// getTypedElement must return the very instance loaded above.
		assertEquals(te, cascade.getTypedElement());

	}

	/**
	 * Two T1 elements make "T1" ambiguous: the evaluator picks neither, so the cascade stays
	 * empty, sets multipleCandidates and has no typed element.
	 */
	@Test
	public void testDirectFitTypeSegment2() throws Exception {

		// Typical Environment
		Environment env = EnvHelper.prepareTestEnvironment();
		VariablesManager vMgr = (VariablesManager) env.getComponent("VariablesManager");

		// GlobalContext
		EvaluationContext ctx = vMgr.globalContext;
		MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");
		ModelKernelManager mgr = (ModelKernelManager) env.getComponent("KernelManager");

		// Types
		TypeDefinition td1 = new TypeDefinition();
		td1.setName("T1");
		mmm.getMetaModel().addType(td1);
		TypeManager tm1 = mgr.getTypeManager(td1);

		// Elements
		tm1.loadElement(2);
		tm1.loadElement(3);

		// parse "T1"
		IOperand path = EnvHelper.createValidPath(ctx, "T1");

		// test
		EvaluationResultSegment cascade = null;
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		assertEquals("empty: {T1:empty}", cascade.toString());
		assertEquals(true, cascade.multipleCandidates);
		assertNull(cascade.getTypedElement());

	}

	/**
	 * An index picks one of several candidates. Elements 2 and 3 are loaded in that order, so
	 * "T1[1]" selects the second one, element 3, and the segment label keeps the index.
	 */
	@Test
	public void testDirectFitSpecificTypeSegment() throws Exception {

		// Typical Environment
		Environment env = EnvHelper.prepareTestEnvironment();
		VariablesManager vMgr = (VariablesManager) env.getComponent("VariablesManager");

		// GlobalContext
		EvaluationContext ctx = vMgr.globalContext;
		MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");
		ModelKernelManager mgr = (ModelKernelManager) env.getComponent("KernelManager");

		// Types
		TypeDefinition td1 = new TypeDefinition();
		td1.setName("T1");
		mmm.getMetaModel().addType(td1);
		TypeManager tm1 = mgr.getTypeManager(td1);

		// Elements
		tm1.loadElement(2);
		// Only the element expected at index 1 is kept, for the identity check below.
		TypedElement te = tm1.loadElement(3);

		// parse "T1[1]"
		IOperand path = EnvHelper.createValidPath(ctx, "T1[1]");

		// test
		EvaluationResultSegment cascade = null;
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		assertEquals("T1(3): {T1[1]:T1(3)}", cascade.toString());
		assertEquals(te, cascade.getTypedElement());

	}

	/**
	 * A property step on a single element adds a leaf segment that holds the property value. Unset
	 * properties show the default of their type: "" for String and 0 for Integer, as the two
	 * assertions require.
	 */
	@Test
	public void testDirectFitFullPathExtension() throws Exception {

		// Typical Environment
		Environment env = EnvHelper.prepareTestEnvironment();
		VariablesManager vMgr = (VariablesManager) env.getComponent("VariablesManager");

		// GlobalContext
		EvaluationContext ctx = vMgr.globalContext;
		MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");

		MetaModel mm = mmm.getMetaModel();
		ModelKernelManager mgr = (ModelKernelManager) env.getComponent("KernelManager");

		// Types
		TypeDefinition td1 = new TypeDefinition();
		td1.setName("T1");
		mm.addType(td1);
		// The constructed object is discarded, so the constructor itself must attach pd to td1 for
		// the path "T1.pd" to resolve.
		new PropertyDefinition(td1, "pd", mm.getType("String"));
		TypeManager tm1 = mgr.getTypeManager(td1);

		// Elements
		TypedElement te = tm1.loadElement(2);

		// parse "T1.pd"
		IOperand path = EnvHelper.createValidPath(ctx, "T1.pd");

		// test
		EvaluationResultSegment cascade = null;
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		assertEquals("\"\": {T1:T1(2)} <- {pd:\"\"}", cascade.toString());
		// The leaf holds a plain value, so the element is checked on its parent, the T1 segment.
		assertEquals(te, cascade.getParent().getTypedElement());

		// add integer type property
		new PropertyDefinition(td1, "pdi", mm.getType("Integer"));

		// parse "T1.pdi"
		path = EnvHelper.createValidPath(ctx, "T1.pdi");

		// test
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		// pdi was added after the first cascade was built, yet a fresh call with a null parent
		// resolves it; the unset Integer shows as 0.
		assertEquals("0: {T1:T1(2)} <- {pdi:0}", cascade.toString());
		assertEquals(te, cascade.getParent().getTypedElement());

	}

	/**
	 * Extends an existing one-segment cascade by a path relative to T1. The returned leaf must
	 * hang directly under the very same T1 segment object, not under a copy.
	 */
	@Test
	public void testDirectFitRelativePathExtension() throws Exception {

		// Typical Environment
		Environment env = EnvHelper.prepareTestEnvironment();
		VariablesManager vMgr = (VariablesManager) env.getComponent("VariablesManager");

		// GlobalContext
		EvaluationContext ctx = vMgr.globalContext;
		MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");

		MetaModel mm = mmm.getMetaModel();
		ModelKernelManager mgr = (ModelKernelManager) env.getComponent("KernelManager");

		// Types
		TypeDefinition td1 = new TypeDefinition();
		td1.setName("T1");
		mm.addType(td1);
		PropertyDefinition pdi = new PropertyDefinition(td1, "pdi", mm.getType("Integer"));
		TypeManager tm1 = mgr.getTypeManager(td1);

		// Elements
		TypedElement te = tm1.loadElement(2);
		// adaptValue turns 4 into the value object the property stores; that object prints as 4 in
		// the cascade text.
		te.setProperty(pdi, pdi.adaptValue(4));

		// parse "T1"
		EvaluationResultSegment cascade = null;
		IOperand path = EnvHelper.createValidPath(ctx, "T1");
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		assertEquals("T1(2): {T1:T1(2)}", cascade.toString());

		// parse "T1.pdi"
		EvaluationResultSegment cascade1 = null;
		// The form of createValidPath that takes a type parses the path relative to that type, so
		// "pdi" here means T1.pdi.
		path = EnvHelper.createValidPath(ctx, td1, "pdi");
		cascade1 = Evaluator.extendElementCascade(cascade, path, ctx);
		assertEquals("4: {T1:T1(2)} <- {pdi:4}", cascade1.toString());

		// test identity
		assertTrue(cascade == cascade1.getParent());
	}

	/**
	 * A three-step chain T1 -> T2 -> T3 through single-valued properties paired with their
	 * reverses is appended to a cascade that holds only the root. Repeating the same extension
	 * must reuse the middle segments instead of building new ones.
	 */
	@Test
	public void testDirectFitCascadedPathExtension() throws Exception {

		// Typical Environment
		Environment env = EnvHelper.prepareTestEnvironment();
		VariablesManager vMgr = (VariablesManager) env.getComponent("VariablesManager");

		// GlobalContext
		EvaluationContext ctx = vMgr.globalContext;
		MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");

		MetaModel mm = mmm.getMetaModel();
		ModelKernelManager mgr = (ModelKernelManager) env.getComponent("KernelManager");

		// Types
		TypeDefinition td1 = new TypeDefinition();
		td1.setName("T1");
		TypeDefinition td2 = new TypeDefinition();
		td2.setName("T2");
		TypeDefinition td3 = new TypeDefinition();
		td3.setName("T3");
		mm.addType(td1);
		mm.addType(td2);
		mm.addType(td3);

		// Properties
		PropertyDefinition pd12 = new PropertyDefinition(td1, "pd12", td2);
		PropertyDefinition pd21 = new PropertyDefinition(td2, "pd21", td1);
		// Each forward property is paired with its reverse in both directions; the element links
		// below are also set in both directions with separate calls.
		pd12.reverse = pd21;
		pd21.reverse = pd12;

		PropertyDefinition pd23 = new PropertyDefinition(td2, "pd23", td3);
		PropertyDefinition pd32 = new PropertyDefinition(td3, "pd32", td2);
		pd23.reverse = pd32;
		pd32.reverse = pd23;

		PropertyDefinition pdi = new PropertyDefinition(td3, "pdi", mm.getType("Integer"));

		// Managers
		TypeManager tm1 = mgr.getTypeManager(td1);
		TypedElement te1 = tm1.loadElement(1);
		TypeManager tm2 = mgr.getTypeManager(td2);
		TypedElement te2 = tm2.loadElement(2);
		te1.setProperty(pd12, te2);
		te2.setProperty(pd21, te1);
		TypeManager tm3 = mgr.getTypeManager(td3);
		TypedElement te3 = tm3.loadElement(3);
		te2.setProperty(pd23, te3);
		te3.setProperty(pd32, te2);
		te3.setProperty(pdi, pdi.adaptValue(4));

		// parse "T1"
		EvaluationResultSegment cascade = null;
		IOperand path = EnvHelper.createValidPath(ctx, "T1");
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		assertEquals("T1(1): {T1:T1(1)}", cascade.toString());

		// parse "T1.pd12.pd23.pdi"
		path = EnvHelper.createValidPath(ctx, td1, "pd12.pd23.pdi");

		// The relative path pd12.pd23.pdi adds three new segments below the existing T1 root,
		// ending in the value 4 stored on te3.
		EvaluationResultSegment cascade31 = Evaluator.extendElementCascade(cascade, path, ctx);
		assertEquals("4: {T1:T1(1)} <- {pd12:T2(2)} <- {pd23:T3(3)} <- {pdi:4}", cascade31.toString());

		// test identity
		EvaluationResultSegment cascade21 = cascade31.getParent();
		EvaluationResultSegment cascade11 = cascade21.getParent();
		// Walking up three parents from the leaf reaches the original root object.
		assertTrue(cascade == cascade11.getParent());

		// do it again
		EvaluationResultSegment cascade32 = Evaluator.extendElementCascade(cascade, path, ctx);
		// A second, identical extension of the same root must produce the same text.
		assertEquals("4: {T1:T1(1)} <- {pd12:T2(2)} <- {pd23:T3(3)} <- {pdi:4}", cascade32.toString());

		// test identity
		EvaluationResultSegment cascade22 = cascade32.getParent();
		EvaluationResultSegment cascade12 = cascade22.getParent();
		assertTrue(cascade == cascade12.getParent());
		// The pd12 and pd23 segments of both runs are the same objects, so the evaluator finds and
		// reuses existing child segments for matching steps rather than recreating them.
		assertTrue(cascade21 == cascade22);
		assertTrue(cascade11 == cascade12);
	}

	/**
	 * A property that the type does not define is rejected during evaluation with the WrongPath
	 * message key.
	 */
	@Test
	public void testWrongPath() throws Exception {

		// Typical Environment
		Environment env = EnvHelper.prepareTestEnvironment();
		VariablesManager vMgr = (VariablesManager) env.getComponent("VariablesManager");

		// GlobalContext
		EvaluationContext ctx = vMgr.globalContext;
		MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");

		// Types
		TypeDefinition td1 = new TypeDefinition();
		td1.setName("T1");
		mmm.getMetaModel().addType(td1);

		// parse "T1.pdi2"
		Parser parser = new Parser(ctx.validationCtx);
		// The path is built with parseUnchecked rather than EnvHelper.createValidPath, and it
		// names pdi2, which T1 does not define.
		IOperand path = parser.parseUnchecked("T1.pdi2");

		// test
		try {
			Evaluator.extendElementCascade(null, path, ctx);
			fail();
		} catch (EvaluationException e) {
			assertEquals("EvaluationCoverMessages.WrongPath.Msg", e.getMessageKeyForTest());
		}
	}

	/**
	 * Where the new full path begins with a step the cascade already holds, the existing segment
	 * wins. The root was resolved to T1(2) while only one element existed. "T1[1]" would now
	 * select element 3, yet the extension keeps T1(2) and attaches pdi under it.
	 */
	@Test
	public void testOverlappingPath1() throws EvaluationException, Exception {

		// Typical Environment
		Environment env = EnvHelper.prepareTestEnvironment();
		VariablesManager vMgr = (VariablesManager) env.getComponent("VariablesManager");

		// GlobalContext
		EvaluationContext ctx = vMgr.globalContext;
		MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");

		MetaModel mm = mmm.getMetaModel();
		ModelKernelManager mgr = (ModelKernelManager) env.getComponent("KernelManager");

		// Types
		TypeDefinition td1 = new TypeDefinition();
		td1.setName("T1");
		mm.addType(td1);
		PropertyDefinition pdi = new PropertyDefinition(td1, "pdi", mm.getType("Integer"));
		TypeManager tm1 = mgr.getTypeManager(td1);

		// Elements
		TypedElement te = tm1.loadElement(2);
		te.setProperty(pdi, pdi.adaptValue(4));

		// parse "T1"
		EvaluationResultSegment cascade = null;
		IOperand path = EnvHelper.createValidPath(ctx, "T1");
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		assertEquals("T1(2): {T1:T1(2)}", cascade.toString());

		// create more elements
		tm1.loadElement(3);

		// parse "T1[1].pdi"
		path = EnvHelper.createValidPath(ctx, "T1[1].pdi");

		// test
		EvaluationResultSegment cascade1 = Evaluator.extendElementCascade(cascade, path, ctx);
		// The value 4 comes from element 2, which shows that the T1[1] step was matched to the
		// existing segment and not evaluated again.
		assertEquals("4: {T1:T1(2)} <- {pdi:4}", cascade1.toString());

		// test identity
		assertEquals(cascade, cascade1.getParent());
	}

	/**
	 * A cascade for the full path "T1.pd12" is extended by "pd12.pdi" relative to T1. The shared
	 * pd12 step matches the existing segment, so only a pdi leaf is added and its parent equals
	 * the earlier cascade.
	 */
	@Test
	public void testOverlappingPath2() throws Exception {

		// Typical Environment
		Environment env = EnvHelper.prepareTestEnvironment();
		VariablesManager vMgr = (VariablesManager) env.getComponent("VariablesManager");

		// GlobalContext
		EvaluationContext ctx = vMgr.globalContext;
		MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");

		MetaModel mm = mmm.getMetaModel();
		ModelKernelManager mgr = (ModelKernelManager) env.getComponent("KernelManager");

		// Types
		TypeDefinition td1 = new TypeDefinition();
		td1.setName("T1");
		TypeDefinition td2 = new TypeDefinition();
		td2.setName("T2");
		mm.addType(td1);
		mm.addType(td2);

		// Properties
		PropertyDefinition pd12 = new PropertyDefinition(td1, "pd12", td2);
		PropertyDefinition pd21 = new PropertyDefinition(td2, "pd21", td1);
		pd12.reverse = pd21;
		pd21.reverse = pd12;
		PropertyDefinition pdi = new PropertyDefinition(td2, "pdi", mm.getType("Integer"));

		// Elements and Properties
		TypeManager tm1 = mgr.getTypeManager(td1);
		TypedElement te1 = tm1.loadElement(2);
		TypeManager tm2 = mgr.getTypeManager(td2);
		TypedElement te2 = tm2.loadElement(3);
		te1.setProperty(pd12, te2);
		te2.setProperty(pd21, te1);
		te2.setProperty(pdi, pdi.adaptValue(4));

		// parse "T1.pd12"
		EvaluationResultSegment cascade = null;
		IOperand path = EnvHelper.createValidPath(ctx, "T1.pd12");
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		// The call with a null parent on T1.pd12 produces two segments, and the value is the T2
		// element reached through pd12.
		assertEquals("T2(3): {T1:T1(2)} <- {pd12:T2(3)}", cascade.toString());

		// parse "T1.pd12.pdi"
		path = EnvHelper.createValidPath(ctx, td1, "pd12.pdi");

		// test
		EvaluationResultSegment cascade1 = Evaluator.extendElementCascade(cascade, path, ctx);
		assertEquals("4: {T1:T1(2)} <- {pd12:T2(3)} <- {pdi:4}", cascade1.toString());

		// test identity
		assertEquals(cascade, cascade1.getParent());
	}

	/**
	 * The same overlap one level deeper: the existing T1.pd12.pd23 cascade takes in the first two
	 * steps of pd12.pd23.pdi, and only pdi is appended.
	 */
	@Test
	public void testOverlappingPath3() throws Exception {

		// Typical Environment
		Environment env = EnvHelper.prepareTestEnvironment();
		VariablesManager vMgr = (VariablesManager) env.getComponent("VariablesManager");

		// GlobalContext
		EvaluationContext ctx = vMgr.globalContext;
		MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");

		MetaModel mm = mmm.getMetaModel();
		ModelKernelManager mgr = (ModelKernelManager) env.getComponent("KernelManager");

		// Types
		TypeDefinition td1 = new TypeDefinition();
		td1.setName("T1");
		TypeDefinition td2 = new TypeDefinition();
		td2.setName("T2");
		TypeDefinition td3 = new TypeDefinition();
		td3.setName("T3");
		mm.addType(td1);
		mm.addType(td2);
		mm.addType(td3);

		// Properties
		PropertyDefinition pd12 = new PropertyDefinition(td1, "pd12", td2);
		PropertyDefinition pd21 = new PropertyDefinition(td2, "pd21", td1);
		pd12.reverse = pd21;
		pd21.reverse = pd12;
		PropertyDefinition pd23 = new PropertyDefinition(td2, "pd23", td3);
		PropertyDefinition pd32 = new PropertyDefinition(td3, "pd32", td2);
		pd23.reverse = pd32;
		pd32.reverse = pd23;
		PropertyDefinition pdi = new PropertyDefinition(td3, "pdi", mm.getType("Integer"));

		// Elements and Properties
		TypeManager tm1 = mgr.getTypeManager(td1);
		TypedElement te1 = tm1.loadElement(1);
		TypeManager tm2 = mgr.getTypeManager(td2);
		TypedElement te2 = tm2.loadElement(2);
		te1.setProperty(pd12, te2);
		te2.setProperty(pd21, te1);
		TypeManager tm3 = mgr.getTypeManager(td3);
		TypedElement te3 = tm3.loadElement(3);
		te2.setProperty(pd23, te3);
		te3.setProperty(pd32, te2);
		te3.setProperty(pdi, pdi.adaptValue(4));

		// parse "T1.pd12.pd23"
		EvaluationResultSegment cascade = null;
		IOperand path = EnvHelper.createValidPath(ctx, "T1.pd12.pd23");
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		assertEquals("T3(3): {T1:T1(1)} <- {pd12:T2(2)} <- {pd23:T3(3)}", cascade.toString());

		// parse "T1.pd12.pd23.pdi"
		path = EnvHelper.createValidPath(ctx, td1, "pd12.pd23.pdi");

		// test
		EvaluationResultSegment cascade1 = Evaluator.extendElementCascade(cascade, path, ctx);
		assertEquals("4: {T1:T1(1)} <- {pd12:T2(2)} <- {pd23:T3(3)} <- {pdi:4}", cascade1.toString());

		// test identity
		assertEquals(cascade, cascade1.getParent());
	}

	/**
	 * Unlike the previous overlap tests, the extension is given as a full path from T1 rather than
	 * relative to td1. The result must be the same: the T1 and pd12 steps match existing segments
	 * and only pdi is added.
	 */
	@Test
	public void testFullOverlapping() throws Exception {

		// Typical Environment
		Environment env = EnvHelper.prepareTestEnvironment();
		VariablesManager vMgr = (VariablesManager) env.getComponent("VariablesManager");

		// GlobalContext
		EvaluationContext ctx = vMgr.globalContext;
		MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");

		MetaModel mm = mmm.getMetaModel();
		ModelKernelManager mgr = (ModelKernelManager) env.getComponent("KernelManager");

		// Types
		TypeDefinition td1 = new TypeDefinition();
		td1.setName("T1");
		TypeDefinition td2 = new TypeDefinition();
		td2.setName("T2");
		mm.addType(td1);
		mm.addType(td2);

		// Properties
		PropertyDefinition pd12 = new PropertyDefinition(td1, "pd12", td2);
		PropertyDefinition pd21 = new PropertyDefinition(td2, "pd21", td1);
		pd12.reverse = pd21;
		pd21.reverse = pd12;
		PropertyDefinition pdi = new PropertyDefinition(td2, "pdi", mm.getType("Integer"));

		// Elements and Properties
		TypeManager tm1 = mgr.getTypeManager(td1);
		TypedElement te1 = tm1.loadElement(2);
		TypeManager tm2 = mgr.getTypeManager(td2);
		TypedElement te2 = tm2.loadElement(3);
		te1.setProperty(pd12, te2);
		te2.setProperty(pd21, te1);
		te2.setProperty(pdi, pdi.adaptValue(4));

		// parse "T1.pd12"
		EvaluationResultSegment cascade = null;
		IOperand path = EnvHelper.createValidPath(ctx, "T1.pd12");
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		assertEquals("T2(3): {T1:T1(2)} <- {pd12:T2(3)}", cascade.toString());

		// parse "T1.pd12.pdi"
		path = EnvHelper.createValidPath(ctx, "T1.pd12.pdi");

		// test
		EvaluationResultSegment cascade1 = Evaluator.extendElementCascade(cascade, path, ctx);
		assertEquals("4: {T1:T1(2)} <- {pd12:T2(3)} <- {pdi:4}", cascade1.toString());

		// test identity
		assertEquals(cascade, cascade1.getParent());
	}

	/**
	 * The existing cascade ends at T1.pd12.pd23, at T3, while the extension leaves T2 through pd24
	 * instead. The evaluator refuses to relate the two and throws, rather than adding a second
	 * branch.
	 */
	@Test
	public void testWrongNextPathSegments() throws Exception {

		// Typical Environment
		Environment env = EnvHelper.prepareTestEnvironment();
		VariablesManager vMgr = (VariablesManager) env.getComponent("VariablesManager");

		// GlobalContext
		EvaluationContext ctx = vMgr.globalContext;
		MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");

		MetaModel mm = mmm.getMetaModel();
		ModelKernelManager mgr = (ModelKernelManager) env.getComponent("KernelManager");

		// Types
		TypeDefinition td1 = new TypeDefinition();
		td1.setName("T1");
		TypeDefinition td2 = new TypeDefinition();
		td2.setName("T2");
		TypeDefinition td3 = new TypeDefinition();
		td3.setName("T3");
		TypeDefinition td4 = new TypeDefinition();
		td4.setName("T4");
		mm.addType(td1);
		mm.addType(td2);
		mm.addType(td3);
		mm.addType(td4);

		// Properties
		PropertyDefinition pd12 = new PropertyDefinition(td1, "pd12", td2);
		PropertyDefinition pd21 = new PropertyDefinition(td2, "pd21", td1);
		pd12.reverse = pd21;
		pd21.reverse = pd12;
		PropertyDefinition pd23 = new PropertyDefinition(td2, "pd23", td3);
		PropertyDefinition pd32 = new PropertyDefinition(td3, "pd32", td2);
		pd23.reverse = pd32;
		pd32.reverse = pd23;
		PropertyDefinition pd24 = new PropertyDefinition(td2, "pd24", td4);
		PropertyDefinition pd42 = new PropertyDefinition(td4, "pd42", td2);
		pd24.reverse = pd42;
		pd42.reverse = pd24;
		PropertyDefinition pdi = new PropertyDefinition(td4, "pdi", mm.getType("Integer"));

		// Elements and Properties
		TypeManager tm1 = mgr.getTypeManager(td1);
		// No T4 element is loaded and te2 is given no pd24 value.
		TypedElement te1 = tm1.loadElement(1);
		TypeManager tm2 = mgr.getTypeManager(td2);
		TypedElement te2 = tm2.loadElement(2);
		te1.setProperty(pd12, te2);
		te2.setProperty(pd21, te1);
		TypeManager tm3 = mgr.getTypeManager(td3);
		TypedElement te3 = tm3.loadElement(3);
		te2.setProperty(pd23, te3);
		te3.setProperty(pd32, te2);
		te3.setProperty(pdi, pdi.adaptValue(4));

		// parse "T1.pd12.pd23"
		EvaluationResultSegment cascade = null;
		IOperand path = EnvHelper.createValidPath(ctx, "T1.pd12.pd23");
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		assertEquals("T3(3): {T1:T1(1)} <- {pd12:T2(2)} <- {pd23:T3(3)}", cascade.toString());

		// parse "T1.pd12.pd24.pdi"
		path = EnvHelper.createValidPath(ctx, td1, "pd12.pd24.pdi");

		// test
		try {
			Evaluator.extendElementCascade(cascade, path, ctx);
			fail();
		} catch (EvaluationException e) {
			// The expected text is the message key followed by its arguments: the type label of
			// T2, where the two paths part, and the relative path as written.
			assertEquals("\n" + "ERROR in : EvaluationRelatingProblems.CannotRelate.Msg(MetaModel.typeLabel.Text(T2), pd12.pd24.pdi)",
					e.getMessage());
		}

	}

	/**
	 * The extension path starts at T1, above the root of the existing cascade, which starts at T2.
	 * The result keeps root T2(2) and pd23 T3(3) and appends only pdi, so neither T1 nor pd12
	 * appears in it.
	 */
	@Test
	public void testLongerPathThanSegments() throws Exception {

		// Typical Environment
		Environment env = EnvHelper.prepareTestEnvironment();
		VariablesManager vMgr = (VariablesManager) env.getComponent("VariablesManager");

		// GlobalContext
		EvaluationContext ctx = vMgr.globalContext;
		MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");

		MetaModel mm = mmm.getMetaModel();
		ModelKernelManager mgr = (ModelKernelManager) env.getComponent("KernelManager");

		// Types
		TypeDefinition td1 = new TypeDefinition();
		td1.setName("T1");
		TypeDefinition td2 = new TypeDefinition();
		td2.setName("T2");
		TypeDefinition td3 = new TypeDefinition();
		td3.setName("T3");
		TypeDefinition td4 = new TypeDefinition();
		td4.setName("T4");
		mm.addType(td1);
		mm.addType(td2);
		mm.addType(td3);
		mm.addType(td4);

		// Properties
		PropertyDefinition pd12 = new PropertyDefinition(td1, "pd12", td2);
		PropertyDefinition pd21 = new PropertyDefinition(td2, "pd21", td1);
		pd12.reverse = pd21;
		pd21.reverse = pd12;
		PropertyDefinition pd23 = new PropertyDefinition(td2, "pd23", td3);
		PropertyDefinition pd32 = new PropertyDefinition(td3, "pd32", td2);
		pd23.reverse = pd32;
		pd32.reverse = pd23;
		PropertyDefinition pdi = new PropertyDefinition(td3, "pdi", mm.getType("Integer"));

		// Elements and Properties
		TypeManager tm2 = mgr.getTypeManager(td2);
		// No T1 element is loaded at all, so the expected result can only come from the existing
		// T2 and pd23 segments, not from resolving T1 afresh.
		TypedElement te2 = tm2.loadElement(2);
		TypeManager tm3 = mgr.getTypeManager(td3);
		TypedElement te3 = tm3.loadElement(3);
		te2.setProperty(pd23, te3);
		te3.setProperty(pd32, te2);
		te3.setProperty(pdi, pdi.adaptValue(4));

		// parse "T2.pd23"
		EvaluationResultSegment cascade = null;
		IOperand path = EnvHelper.createValidPath(ctx, "T2.pd23");
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		// This cascade is rooted at T2, not T1: it holds T2(2) and the T3(3) that pd23 leads to.
		assertEquals("T3(3): {T2:T2(2)} <- {pd23:T3(3)}", cascade.toString());

		// parse "T1.pd12.pd23.pdi"
		path = EnvHelper.createValidPath(ctx, td1, "T1.pd12.pd23.pdi");

		// test
		EvaluationResultSegment cascade1 = Evaluator.extendElementCascade(cascade, path, ctx);
		// The leaf pdi 4 sits directly below the existing pd23 segment, whose parent is the
		// original T2 root.
		assertEquals("4: {T2:T2(2)} <- {pd23:T3(3)} <- {pdi:4}", cascade1.toString());

		// test identity
		assertEquals(cascade, cascade1.getParent());

	}

	/**
	 * A type that refers to itself chains four elements 1 -> 2 -> 3 -> 4 through pd12. An indexed
	 * root and three pd12 steps reach element 4, where pdi gives 5. A step past the end of the
	 * chain yields empty segments, which executeElementCascade can then fill in.
	 */
	@Test
	public void testParentChildSegment() throws Exception {

		// Typical Environment
		Environment env = EnvHelper.prepareTestEnvironment();
		VariablesManager vMgr = (VariablesManager) env.getComponent("VariablesManager");

		// GlobalContext
		EvaluationContext ctx = vMgr.globalContext;
		MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");

		MetaModel mm = mmm.getMetaModel();
		ModelKernelManager mgr = (ModelKernelManager) env.getComponent("KernelManager");

		// Types
		TypeDefinition td1 = new TypeDefinition();
		td1.setName("T1");
		mm.addType(td1);

		// Properties
		PropertyDefinition pd12 = new PropertyDefinition(td1, "pd12", td1);
		PropertyDefinition pd21 = new PropertyDefinition(td1, "pd21", td1);
		pd12.reverse = pd21;
		pd21.reverse = pd12;
		PropertyDefinition pdi = new PropertyDefinition(td1, "pdi", mm.getType("Integer"));

		// Elements and Properties
		TypeManager tm1 = mgr.getTypeManager(td1);
		TypedElement te1 = tm1.loadElement(1);
		TypedElement te2 = tm1.loadElement(2);
		te1.setProperty(pd12, te2);
		te2.setProperty(pd21, te1);
		TypedElement te3 = tm1.loadElement(3);
		te2.setProperty(pd12, te3);
		te3.setProperty(pd21, te2);
		TypedElement te4 = tm1.loadElement(4);
		te3.setProperty(pd12, te4);
		te4.setProperty(pd21, te3);
		// Only the last element of the chain carries a pdi value.
		te4.setProperty(pdi, pdi.adaptValue(5));

		// parse "T1[0].pd12.pd12.pd12"
		EvaluationResultSegment cascade = null;
		// T1[0] is element 1, the first one loaded, and each pd12 step follows one link: 1 -> 2 ->
		// 3 -> 4.
		IOperand path = EnvHelper.createValidPath(ctx, "T1[0].pd12.pd12.pd12");
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		assertEquals("T1(4): {T1[0]:T1(1)} <- {pd12:T1(2)} <- {pd12:T1(3)} <- {pd12:T1(4)}", cascade.toString());

		// extend
		path = EnvHelper.createValidPath(ctx, td1, "pdi");
		EvaluationResultSegment cascade1 = Evaluator.extendElementCascade(cascade, path, ctx);
		assertEquals("5: {T1[0]:T1(1)} <- {pd12:T1(2)} <- {pd12:T1(3)} <- {pd12:T1(4)} <- {pdi:5}", cascade1.toString());

		// test identity
		assertEquals(cascade, cascade1.getParent());

		// extend invalid
		cascade1 = null;
		// Element 4 has no pd12 value, so this extension cannot resolve. It does not throw: both
		// new segments are created empty under the existing cascade, which sits two parents up
		// from the leaf.
		path = EnvHelper.createValidPath(ctx, td1, "pd12.pdi");
		cascade1 = Evaluator.extendElementCascade(cascade, path, ctx);
		assertEquals(
				"empty: {T1[0]:T1(1)} <- {pd12:T1(2)} <- {pd12:T1(3)} <- {pd12:T1(4)} <- {pd12:empty} <- {pdi:empty}",
				cascade1.toString());

		// test identity
		assertEquals(cascade, cascade1.getParent().getParent());

		// set value
		cascade1.setElement((IElement) pdi.adaptValue(55));
		// After the leaf is given the value 55, executing the cascade fills the empty pd12 segment
		// with a new element, id 5 in the expected text, placed after element 4, and shows 55 as
		// its pdi.
		Evaluator.executeElementCascade(cascade1, null, true, false, ctx);
		assertEquals(
				"55: {T1[0]:T1(1)} <- {pd12:T1(2)} <- {pd12:T1(3)} <- {pd12:T1(4)} <- {pd12:T1(5)} <- {pdi:55}",
				cascade1.toString());

	}

	/**
	 * A to-many property is narrowed by a function and an index in the path. The whole
	 * "pd12.descending()[1]" becomes a single segment label, and extending by pdi relative to T2
	 * attaches a leaf below it.
	 */
	@Test
	public void testBaseWithFunctionExtension() throws Exception {

		// Typical Environment
		Environment env = EnvHelper.prepareTestEnvironment();
		VariablesManager vMgr = (VariablesManager) env.getComponent("VariablesManager");

		// GlobalContext
		EvaluationContext ctx = vMgr.globalContext;
		MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");

		MetaModel mm = mmm.getMetaModel();
		ModelKernelManager mgr = (ModelKernelManager) env.getComponent("KernelManager");

		// Types
		TypeDefinition td1 = new TypeDefinition();
		td1.setName("T1");
		TypeDefinition td2 = new TypeDefinition();
		td2.setName("T2");
		mm.addType(td1);
		mm.addType(td2);

		// Properties
		PropertyDefinition pd12 = new PropertyDefinition(td1, "pd12", td2);
		PropertyDefinition pd21 = new PropertyDefinition(td2, "pd21", td1);
		pd12.reverse = pd21;
		// setToMany lets te1 relate to both te2 and te3 through pd12, so an ordering function and
		// an index are used to pick one of them.
		pd12.setToMany(true);
		pd21.reverse = pd12;
		PropertyDefinition pdi = new PropertyDefinition(td2, "pdi", mm.getType("Integer"));

		// Elements and Properties
		TypeManager tm1 = mgr.getTypeManager(td1);
		TypedElement te1 = tm1.loadElement(0);
		TypeManager tm2 = mgr.getTypeManager(td2);
		TypedElement te2 = tm2.loadElement(0);
		te1.relateForTest(pd12, te2);
		te2.setProperty(pdi, pdi.adaptValue(4));
		TypedElement te3 = tm2.loadElement(1);
		te1.relateForTest(pd12, te3);

		// parse "T1.pd12.descending()[1]"
		EvaluationResultSegment cascade = null;
		IOperand path = EnvHelper.createValidPath(ctx, "T1.pd12.descending()[1]");
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		// te2 (id 0) and te3 (id 1) are both related; the expected T2(0) at index 1 is the second
		// element in the order that descending() yields.
		assertEquals("T2(0): {T1:T1(0)} <- {pd12.descending()[1]:T2(0)}", cascade.toString());

		// parse "T2.pdi"
		path = EnvHelper.createValidPath(ctx, td2, "pdi");
		EvaluationResultSegment cascade1 = Evaluator.extendElementCascade(cascade, path, ctx);
		assertEquals("4: {T1:T1(0)} <- {pd12.descending()[1]:T2(0)} <- {pdi:4}", cascade1.toString());

		// test identity
		assertEquals(cascade, cascade1.getParent());
	}

	/**
	 * The existing cascade ends at T1.pd12 while only one T2 is related. After a second one is
	 * related, an extension starting with descending()[1] refines that last step: the expected
	 * text shows the merged label pd12.descending()[1] with T2(0), and the leaf pdi 4 below it.
	 */
	@Test
	public void testFunctionExtension() throws Exception {

		// Typical Environment
		Environment env = EnvHelper.prepareTestEnvironment();
		VariablesManager vMgr = (VariablesManager) env.getComponent("VariablesManager");

		// GlobalContext
		EvaluationContext ctx = vMgr.globalContext;
		MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");

		MetaModel mm = mmm.getMetaModel();
		ModelKernelManager mgr = (ModelKernelManager) env.getComponent("KernelManager");

		// Types
		TypeDefinition td1 = new TypeDefinition();
		td1.setName("T1");
		TypeDefinition td2 = new TypeDefinition();
		td2.setName("T2");
		mm.addType(td1);
		mm.addType(td2);

		// Properties
		PropertyDefinition pd12 = new PropertyDefinition(td1, "pd12", td2);
		PropertyDefinition pd21 = new PropertyDefinition(td2, "pd21", td1);
		pd12.reverse = pd21;
		pd12.setToMany(true);
		pd21.reverse = pd12;
		PropertyDefinition pdi = new PropertyDefinition(td2, "pdi", mm.getType("Integer"));

		// Elements and Properties
		TypeManager tm1 = mgr.getTypeManager(td1);
		TypedElement te1 = tm1.loadElement(0);
		TypeManager tm2 = mgr.getTypeManager(td2);
		TypedElement te2 = tm2.loadElement(0);
		te1.relateForTest(pd12, te2);
		te2.setProperty(pdi, pdi.adaptValue(4));

		// parse "T1.pd12"
		EvaluationResultSegment cascade = null;
		IOperand path = EnvHelper.createValidPath(ctx, "T1.pd12");
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		// With one related element, pd12 resolves directly to T2(0) without any function.
		assertEquals("T2(0): {T1:T1(0)} <- {pd12:T2(0)}", cascade.toString());

		// add element
		TypedElement te3 = tm2.loadElement(1);
		// Relating te3 after the cascade was built means pd12 of te1 holds two elements when the
		// extension runs.
		te1.relateForTest(pd12, te3);

		// parse "T2.descending()[1].pdi"
		path = EnvHelper.createValidPath(ctx, td2, "descending()[1].pdi");

		// test
		EvaluationResultSegment cascade1 = Evaluator.extendElementCascade(cascade, path, ctx);
		assertEquals("4: {T1:T1(0)} <- {pd12.descending()[1]:T2(0)} <- {pdi:4}", cascade1.toString());

		// test identity
		assertEquals(cascade, cascade1.getParent());

	}

	/**
	 * Function steps at the root. descending().ascending(pdi)[0] over T1 elements with pdi 1 and 2
	 * picks T1(0), whose pd12 leads to T2(0) with pdi 3. Without the index, the same functions
	 * leave several candidates, and a later extension beginning with descending()[0] resolves them
	 * to T1(1).
	 */
	@Test
	public void testFunctionExtension2() throws Exception {

		// Typical Environment
		Environment env = EnvHelper.prepareTestEnvironment();
		VariablesManager vMgr = (VariablesManager) env.getComponent("VariablesManager");

		// GlobalContext
		EvaluationContext ctx = vMgr.globalContext;
		MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");

		MetaModel mm = mmm.getMetaModel();
		ModelKernelManager mgr = (ModelKernelManager) env.getComponent("KernelManager");

		// Types
		TypeDefinition td1 = new TypeDefinition();
		td1.setName("T1");
		TypeDefinition td2 = new TypeDefinition();
		td2.setName("T2");
		mm.addType(td1);
		mm.addType(td2);

		// Properties
		PropertyDefinition pd12 = new PropertyDefinition(td1, "pd12", td2);
		PropertyDefinition pd21 = new PropertyDefinition(td2, "pd21", td1);
		pd12.reverse = pd21;
		pd12.setToMany(true);
		pd21.reverse = pd12;
		// Both types get a property named pdi; ascending(pdi) is applied to T1 elements, and the
		// final pdi step to a T2 element.
		PropertyDefinition pdi1 = new PropertyDefinition(td1, "pdi", mm.getType("Integer"));
		PropertyDefinition pdi2 = new PropertyDefinition(td2, "pdi", mm.getType("Integer"));

		// Elements and Properties
		TypeManager tm1 = mgr.getTypeManager(td1);
		TypedElement te10 = tm1.loadElement(0);
		TypedElement te11 = tm1.loadElement(1);
		TypeManager tm2 = mgr.getTypeManager(td2);
		TypedElement te20 = tm2.loadElement(0);
		TypedElement te21 = tm2.loadElement(1);
		te10.relateForTest(pd12, te20);
		te11.relateForTest(pd12, te21);
		te10.setProperty(pdi1, pdi1.adaptValue(1));
		te11.setProperty(pdi1, pdi1.adaptValue(2));
		te20.setProperty(pdi2, pdi2.adaptValue(3));
		te21.setProperty(pdi2, pdi2.adaptValue(4));

		// parse "T1.descending().ascending(pdi)[0]"
		EvaluationResultSegment cascade = null;
		IOperand path = EnvHelper.createValidPath(ctx, "T1.descending().ascending(pdi)[0]");
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		// The root and its functions form one segment, labelled with the whole function chain.
		assertEquals("T1(0): {T1.descending().ascending(pdi)[0]:T1(0)}", cascade.toString());

		// parse "T1.pd12.pdi"
		path = EnvHelper.createValidPath(ctx, td1, "pd12.pdi");
		EvaluationResultSegment cascade1 = Evaluator.extendElementCascade(cascade, path, ctx);
		assertEquals("3: {T1.descending().ascending(pdi)[0]:T1(0)} <- {pd12:T2(0)} <- {pdi:3}",
				cascade1.toString());

		// parse "T1.descending().ascending(pdi)"
		cascade = null;
		path = EnvHelper.createValidPath(ctx, "T1.descending().ascending(pdi)");
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		// Without an index the function chain still leaves two T1 candidates, so the segment stays
		// empty and flags multipleCandidates.
		assertEquals("empty: {T1.descending().ascending(pdi):empty}", cascade.toString());
		assertTrue(cascade.multipleCandidates);

		// parse "T1.descending().ascending(pdi).descending()[0].pd12.pdi"
		path = EnvHelper.createValidPath(ctx, td1, "descending()[0].pd12.pdi");
		// The leading function steps of the extension are merged into the ambiguous root's label,
		// which then resolves to T1(1) rather than gaining a new child segment.
		cascade1 = Evaluator.extendElementCascade(cascade, path, ctx);
		assertEquals(
				"4: {T1.descending().ascending(pdi).descending()[0]:T1(1)} <- {pd12:T2(1)} <- {pdi:4}",
				cascade1.toString());

	}

	/**
	 * An ambiguous root "T1" is resolved by an extension starting with descending()[0]. Then every
	 * segment is cleared, and the cascade is written back with a new value, which fills every step
	 * of the path with a new element.
	 */
	@Test
	public void testFunctionExtensionAndSet() throws Exception {

		// Typical Environment
		Environment env = EnvHelper.prepareTestEnvironment();
		VariablesManager vMgr = (VariablesManager) env.getComponent("VariablesManager");

		// GlobalContext
		EvaluationContext ctx = vMgr.globalContext;
		MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");

		MetaModel mm = mmm.getMetaModel();
		ModelKernelManager mgr = (ModelKernelManager) env.getComponent("KernelManager");

		// Types
		TypeDefinition td1 = new TypeDefinition();
		td1.setName("T1");
		TypeDefinition td2 = new TypeDefinition();
		td2.setName("T2");
		mm.addType(td1);
		mm.addType(td2);

		// Properties
		PropertyDefinition pd12 = new PropertyDefinition(td1, "pd12", td2);
		PropertyDefinition pd21 = new PropertyDefinition(td2, "pd21", td1);
		pd12.reverse = pd21;
		pd12.setToMany(true);
		pd21.reverse = pd12;
		PropertyDefinition pdi = new PropertyDefinition(td2, "pdi", mm.getType("Integer"));

		// Elements and Properties
		TypeManager tm1 = mgr.getTypeManager(td1);
		TypedElement te10 = tm1.loadElement(0);
		TypedElement te11 = tm1.loadElement(1);
		TypeManager tm2 = mgr.getTypeManager(td2);
		TypedElement te20 = tm2.loadElement(0);
		TypedElement te21 = tm2.loadElement(1);
		te10.relateForTest(pd12, te20);
		te11.relateForTest(pd12, te21);
		te20.setProperty(pdi, pdi.adaptValue(3));
		te21.setProperty(pdi, pdi.adaptValue(4));

		// parse "T1"
		EvaluationResultSegment cascade = null;
		IOperand path = EnvHelper.createValidPath(ctx, "T1");
		cascade = Evaluator.extendElementCascade(null, path, ctx);
		// Two T1 elements leave the bare T1 root empty, as in the ambiguous-root test.
		assertEquals("empty: {T1:empty}", cascade.toString());

		// parse "T1.descending()[0].pd12.pdi"
		path = EnvHelper.createValidPath(ctx, td1, "descending()[0].pd12.pdi");
		EvaluationResultSegment cascade1 = Evaluator.extendElementCascade(cascade, path, ctx);
		// The extension resolves the root to T1(1), merging descending()[0] into its label, then
		// resolves pd12 to T2(1), whose pdi is 4.
		assertEquals("4: {T1.descending()[0]:T1(1)} <- {pd12:T2(1)} <- {pdi:4}", cascade1.toString());

		// set empty
		EvaluationResultSegment cascadePointer = cascade1;
		// Clearing runs from the leaf upward through getParent, and stops after the root, whose
		// parent is null.
		while (cascadePointer != null) {
			cascadePointer.setElement(null);
			cascadePointer = cascadePointer.getParent();
		}
		assertEquals("empty: {T1.descending()[0]:empty} <- {pd12:empty} <- {pdi:empty}",
				cascade1.toString());

		// set value
		cascade1.setElement((IElement) pdi.adaptValue(44));
		// With every segment empty and the leaf set to 44, executing the cascade produces a new T1
		// and a new T2, both with id 2 in the expected text beside the ids 0 and 1 already loaded,
		// and the new T1 leads to the new T2 through pd12.
		Evaluator.executeElementCascade(cascade1, null, true, false, ctx);
		assertEquals("44: {T1.descending()[0]:T1(2)} <- {pd12:T2(2)} <- {pdi:44}",
				cascade1.toString());
	}

	/**
	 * A path ending in the empty() function cannot be edited, so extendElementCascade throws
	 * CannotEdit2 with the full path text as its argument, even though a T1 element exists.
	 */
	@Test

	public void testNonEditable() throws Exception {

		// Typical Environment
		Environment env = EnvHelper.prepareTestEnvironment();
		VariablesManager vMgr = (VariablesManager) env.getComponent("VariablesManager");

		// GlobalContext
		EvaluationContext ctx = vMgr.globalContext;
		MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");

		MetaModel mm = mmm.getMetaModel();
		ModelKernelManager mgr = (ModelKernelManager) env.getComponent("KernelManager");

		// Types
		TypeDefinition td1 = new TypeDefinition();
		td1.setName("T1");
		TypeDefinition td2 = new TypeDefinition();
		td2.setName("T2");
		mm.addType(td1);
		mm.addType(td2);

		// Properties
		PropertyDefinition pd12 = new PropertyDefinition(td1, "pd12", td2);
		pd12.setToMany(true);

		// Elements and Properties
		TypeManager tm1 = mgr.getTypeManager(td1);
		tm1.loadElement(0);

		// parse "T1.pd12.empty()"
		IOperand path = EnvHelper.createValidPath(ctx, "T1.pd12.empty()");

		// test
		try {
			Evaluator.extendElementCascade(null, path, ctx);
			fail();
		} catch (EvaluationException e) {
			assertEquals("\n" + "ERROR in : EvaluationCoverMessages.CannotEdit2.Msg(T1.pd12.empty())",
					e.getMessage());
		}

	}

	/**
	 * A filter step "(pdi = 5)" evaluates to true through evaluateElement, yet
	 * extendElementCascade refuses the same path as not editable.
	 */
	@Test

	public void testNonEditable2() throws Exception {

		// Typical Environment
		Environment env = EnvHelper.prepareTestEnvironment();
		VariablesManager vMgr = (VariablesManager) env.getComponent("VariablesManager");

		// GlobalContext
		EvaluationContext ctx = vMgr.globalContext;
		MetaModelManager mmm = (MetaModelManager) env.getComponent("MetaModelManager");

		MetaModel mm = mmm.getMetaModel();
		ModelKernelManager mgr = (ModelKernelManager) env.getComponent("KernelManager");

		// Types
		TypeDefinition td1 = new TypeDefinition();
		td1.setName("T1");
		TypeDefinition td2 = new TypeDefinition();
		td2.setName("T2");
		mm.addType(td1);
		mm.addType(td2);

		// Properties
		PropertyDefinition pd12 = new PropertyDefinition(td1, "pd12", td2);
		PropertyDefinition pdi = new PropertyDefinition(td2, "pdi", mm.getType("Integer"));

		// Elements and Properties
		TypeManager tm1 = mgr.getTypeManager(td1);
		TypedElement te1 = tm1.loadElement(0);
		TypeManager tm2 = mgr.getTypeManager(td2);
		TypedElement te2 = tm2.loadElement(0);
		te1.relateForTest(pd12, te2);
		te2.setProperty(pdi, pdi.adaptValue(5));

		// parse "T1.pd12.(pdi = 5)"
		IOperand path = EnvHelper.createValidPath(ctx, "T1.pd12.(pdi = 5)");
		// The parser keeps the filter step in its printed form, which also appears in the expected
		// error message below.
		assertEquals("T1.pd12.(pdi = 5)", path.toString());
		// evaluateElement returns a list whose first item is the filter's result. A value of true
		// shows the path evaluates and matches, so the CannotEdit2 failure below is not caused by
		// an unresolvable path.
		assertEquals(true, ((IElement) Evaluator.evaluateElement(null, path, ctx).get(0)).getValue());

		// test
		try {
			Evaluator.extendElementCascade(null, path, ctx);
			fail();
		} catch (EvaluationException e) {
			assertEquals("\n" + "ERROR in : EvaluationCoverMessages.CannotEdit2.Msg(T1.pd12.(pdi = 5))",
					e.getMessage());
		}

	}

}
