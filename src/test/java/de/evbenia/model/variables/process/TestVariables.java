package de.evbenia.model.variables.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.evbenia.environment.Environment;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.TypeManager;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.evaluation.process.ElementEditingManager;
import de.evbenia.model.evaluation.process.EnvHelper;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.entities.MetaModel;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ruleparsing.entities.ValidationContext;

import java.util.List;

import org.junit.Test;

/**
 * Checks defining, parsing and evaluating variables in view and global contexts, including
 * nesting, filters and wrong types.
 */
public class TestVariables {

	/**
	 * Builds a T1-T2-T3 model and evaluates view variable var1 and global variable var2 from
	 * several bases.
	 */
	@Test
	public void testParseVariable() throws EvaluationException {
		EvaluationResultSegment base; // contains the root element as value
		List<IElement> results; // will contain the nested results

		Environment env = EnvHelper.prepareTestEnvironment(); // a test
																// environment
		VariablesManager vMgr = (VariablesManager) env
				.getComponent("VariablesManager");
		EvaluationContext gCtx = vMgr.globalContext;

		MetaModelManager mmm = (MetaModelManager) env
				.getComponent("MetaModelManager");
		MetaModel mm = mmm.getMetaModel();

		ModelKernelManager mgr = (ModelKernelManager) env
				.getComponent("KernelManager"); // used to create some mock
												// entities
		ModelHistoryManager hist = new ModelHistoryManager(); // used mock
																// entities will
																// be part of
																// the model
		env.addComponent(hist); // and will therefore require a model history
								// manager

		ElementEditingManager editor = new ElementEditingManager();
		editor.initialize(env); // a manager for model operations is also
								// required to work with them

		TypeDefinition td1 = new TypeDefinition();
		td1.setName("T1");
		TypeDefinition td2 = new TypeDefinition();
		td2.setName("T2");
		TypeDefinition td3 = new TypeDefinition();
		td3.setName("T3");
		// build a simple test meta model
		// {T1} -rel2-> {T2} -rel3-> {T3}
		mm.addType(td1);
		mm.addType(td2);
		mm.addType(td3);
		// rel2 and rel3 are to-many because te10 gets three rel2 targets and te20 gets two rel3
		// targets.
		PropertyDefinition rel2 = new PropertyDefinition(td1, "rel2", td2);
		rel2.setToMany(true);
		PropertyDefinition rel3 = new PropertyDefinition(td2, "rel3", td3);
		rel3.setToMany(true);
		PropertyDefinition txt = new PropertyDefinition(td2, "txt",
				mmm.getType("String"));
		PropertyDefinition pdi2 = new PropertyDefinition(td2, "pdi2",
				mm.getType("Integer"));
		PropertyDefinition pdb3 = new PropertyDefinition(td3, "pdb3",
				mm.getType("Boolean"));

		// The model looks like this and element uIDs are given by (x):
		//
		// T1(10) -rel2-> T2(20) -rel3-> T3(30), T3(31)
		// T1(10) -rel2-> T2(21) -rel3-> T3(32)
		// T1(10) -rel2-> T2(22) -rel3-> T3(32)
		//
		// pdi2 values of T2 are: T2(0) = -2, T2(1) = 0, T2(2) = 2,
		// T2(3) = 5, T2(4) = 11, T2(5) = 222, T2(22) = 9 and T2(23) = 20
		//
		// this base value is accessible by T2.pdi2

		TypeManager tm1 = mgr.getTypeManager(td1); // components used to create
													// model entities
		TypedElement te10 = tm1.loadElement(10); // the model entity (element)

		TypeManager tm2 = mgr.getTypeManager(td2);
		TypedElement tei1 = tm2.loadElement(0);
		// Only T2(0) to T2(5), T2(22) and T2(23) get pdi2; T2(20) and T2(21) stay without it.
		tei1.setPropertyInternal(pdi2, pdi2.adaptValue(-2));
		TypedElement tei2 = tm2.loadElement(1);
		tei2.setPropertyInternal(pdi2, pdi2.adaptValue(0));
		TypedElement tei3 = tm2.loadElement(2);
		tei3.setPropertyInternal(pdi2, pdi2.adaptValue(2));
		TypedElement tei4 = tm2.loadElement(3);
		tei4.setPropertyInternal(pdi2, pdi2.adaptValue(5));
		TypedElement tei5 = tm2.loadElement(4);
		tei5.setPropertyInternal(pdi2, pdi2.adaptValue(11));
		TypedElement tei6 = tm2.loadElement(5);
		tei6.setPropertyInternal(pdi2, pdi2.adaptValue(222));
		TypedElement te20 = tm2.loadElement(20);
		TypedElement te21 = tm2.loadElement(21);
		TypedElement te22 = tm2.loadElement(22);
		TypedElement te23 = tm2.loadElement(23);

		TypeManager tm3 = mgr.getTypeManager(td3);
		// These T3 elements carry uIDs 0, 1 and 2, which is why results show T3(2).
		TypedElement te30 = tm3.loadElement(0);
		TypedElement te31 = tm3.loadElement(1);
		TypedElement te32 = tm3.loadElement(2);

		// build the mock model structure for these elements
		// these calls are only for testing, they should not be used in
		// production
		te10.relateForTest(rel2, te20); // the relateForTest call establishes a
										// real relation
		te10.relateForTest(rel2, te21); // although established outside
										// Manager.work flow
		te10.relateForTest(rel2, te22);
		te20.relateForTest(rel3, te30);
		te20.relateForTest(rel3, te31);
		te20.setPropertyInternal(txt, txt.adaptValue("te20Txt")); // in contrast
																	// the
																	// setPropertyInternal
																	// call only
																	// sets a
																	// property
																	// value
		te21.relateForTest(rel3, te32); // also not part of the Manager.work
										// flow
		te21.setPropertyInternal(txt, txt.adaptValue("te21Txt"));
		te22.relateForTest(rel3, te32);
		te22.setPropertyInternal(txt, txt.adaptValue("te22Txt"));

		te22.setPropertyInternal(txt, txt.adaptValue("te22Txt"));
		te22.setPropertyInternal(pdi2, pdi2.adaptValue(9));

		te23.setPropertyInternal(pdi2, pdi2.adaptValue(20));

		te32.setPropertyInternal(pdb3, pdb3.adaptValue(true));

		// Its ValidationContext is a child of the global one, so variables added to ctx stay out
		// of vMgr.getVariables.
		EvaluationContext ctx = new EvaluationContext(gCtx,
				new ValidationContext(gCtx.validationCtx)); // create the view
															// context, no
															// context or view
															// was actually
															// generated so far

		// get the base and the lineCtx for further evaluation
		try {
			// With a null base, the type name yields every loaded T1 element; only te10 exists, so
			// index 0 is te10.
			results = Evaluator.evaluateElement(null,
					EnvHelper.createValidPath(ctx, "T1"), ctx); // base context
			base = (EvaluationResultSegment) results.get(0);
			// Later evaluations run in base's line context; the var1 check further down reads
			// cached values back from it.
			ctx = base.lineContext = new EvaluationContext(ctx, ctx.validationCtx, base);
	
			// check, that the result value is the te10 element
			assertEquals(te10, base.getValue());
		} catch (EvaluationException e) {
			fail(e.getMessage());
			return;
		}

		VariableDefinition var = new VariableDefinition();
		var.name = "var1";
		var.type = td1.getName();
		// All three rel2 targets have rel3, so the filter keeps T2(20), T2(21) and T2(22).
		var.path = "rel2[has(rel3)]";
		ctx.validationCtx.addVariable(var);
		ctx.validationCtx.parseAllVariables();
		// Parsing keeps the path text unchanged.
		assertEquals(var.path, var.getCorrectPath().toString());

		List<IElement> varValues = null;
		try {
			// evaluate var.path
			varValues = Evaluator.evaluateElement(base, var.getCorrectPath(), ctx);
			
			assertEquals(3, varValues.size());
			// Each segment shows the chain from the base, labelled with each step's path text.
			assertEquals("T2(20): {T1:T1(10)} <- {rel2[has(rel3)]:T2(20)}", varValues
					.get(0).toString());
			assertEquals("T2(21): {T1:T1(10)} <- {rel2[has(rel3)]:T2(21)}", varValues
					.get(1).toString());
			assertEquals("T2(22): {T1:T1(10)} <- {rel2[has(rel3)]:T2(22)}", varValues
					.get(2).toString());
		} catch (EvaluationException e) {
			fail(e.getMessage());
			return;
		}

		// path instance
		try {
			IOperand path = EnvHelper.createValidPath(ctx, td2, "var1.txt");
			List<IElement> results2 = Evaluator.evaluateElement(base, path, ctx);
			// One txt value per var1 element, in the same order.
			assertEquals(3, results2.size());
			assertEquals("te20Txt", results2.get(0).getValue());
			assertEquals("te21Txt", results2.get(1).getValue());
			assertEquals("te22Txt", results2.get(2).getValue());
			assertEquals(
					"\"te20Txt\": {T1:T1(10)} <- {rel2[has(rel3)]:T2(20)} <- {txt:\"te20Txt\"}",  // var1 is added as line page context for the result
					results2.get(0).toString());
	
			// check that the line context was correctly set up
			List<IElement> values2 = base.lineContext.getVariableValues(var);
			// Evaluating var1.txt stored var1's values in base's line context.
			assertEquals(varValues.toString(), values2.toString());
		} catch (EvaluationException e) {
			fail(e.getMessage());
			return;
		}

		// now add some global context values
		VariableDefinition var2 = new VariableDefinition();
		var2.name = "var2";
		var2.type = td2.getName();
		// Strict bounds: 0 and 11 themselves are excluded.
		var2.path = "T2[pdi2 > 0 & pdi2 < 11]";
		// Added to the global context, not to the view context ctx.
		vMgr.globalContext.validationCtx.addVariable(var2);
		vMgr.globalContext.validationCtx.parseAllVariables();
		try {
			IOperand path = EnvHelper.createValidPath(ctx, "T2");
			// Applies var2's path by hand to all T2 elements, before the manager evaluates it.
			List<IElement> varValues2 = var2.getCorrectPath().evaluate(
					Evaluator.evaluateElement(null, path, ctx), ctx);
			// The pdi2 values are -2, 0, 2, 5, 11, 222, 9 and 20; only 2, 5 and 9 lie strictly
			// between 0 and 11.
			assertEquals(3, varValues2.size());
			assertEquals("T2(2): {T2:T2(2)}", varValues2.get(0).toString());
			assertEquals("T2(3): {T2:T2(3)}", varValues2.get(1).toString());
			assertEquals("T2(22): {T2:T2(22)}", varValues2.get(2).toString());
		} catch (EvaluationException e) {
			fail(e.getMessage());
			return;
		}
		// Stores the global values; the segments then carry var2's full path instead of "T2".
		vMgr.evaluateGlobalVariables();
		List<VariableDefinition> variables = vMgr.getVariables();
		// Only var2 is global; var1 lives in the view's validation context.
		assertEquals(1, variables.size());
		VariableDefinition var2a = variables.get(0);
		assertEquals("var2", var2a.name);

		List<IElement> values2a = vMgr.globalContext.getVariableValues(var2a);
		assertEquals(3, values2a.size());
		assertEquals("T2(2): {T2[pdi2 > 0 & pdi2 < 11]:T2(2)}", values2a.get(0)
				.toString());
		assertEquals("T2(3): {T2[pdi2 > 0 & pdi2 < 11]:T2(3)}", values2a.get(1)
				.toString());
		assertEquals("T2(22): {T2[pdi2 > 0 & pdi2 < 11]:T2(22)}", values2a.get(2)
				.toString());

		try {
			// check if can access global values and base context
			List<VariableDefinition> allVariables = ctx.getAllVariables();
			// The view lists its own var1 first, then the global var2.
			assertEquals(2, allVariables.size());
			assertEquals("var1", allVariables.get(0).name);
			assertEquals("var2", allVariables.get(1).name);

			// Starting from type T1 instead of base gives the same three var1 values.
			IOperand path = EnvHelper.createValidPath(ctx, "T1.var1");
			List<IElement> xx = Evaluator.evaluateElement(null, path, ctx);
			assertEquals(3, xx.size());
			assertEquals("T2(20): {T1:T1(10)} <- {rel2[has(rel3)]:T2(20)}", xx.get(0)
					.toString());
			assertEquals("T2(21): {T1:T1(10)} <- {rel2[has(rel3)]:T2(21)}", xx.get(1)
					.toString());
			assertEquals("T2(22): {T1:T1(10)} <- {rel2[has(rel3)]:T2(22)}", xx.get(2)
					.toString());

			// A global variable after var1 still yields all three var2 values, not values tied to
			// var1.
			List<IElement> xxx = Evaluator.evaluateElement(base, EnvHelper
					.createValidPath(ctx, "var1.var2"), ctx);
			assertEquals(3, xxx.size());
			assertEquals("T2(2): {T2[pdi2 > 0 & pdi2 < 11]:T2(2)}", xxx.get(0)
					.toString());
			assertEquals("T2(3): {T2[pdi2 > 0 & pdi2 < 11]:T2(3)}", xxx.get(1)
					.toString());
			assertEquals("T2(22): {T2[pdi2 > 0 & pdi2 < 11]:T2(22)}", xxx.get(2)
					.toString());
			// A line context on T2(22) makes it the base for the next two lookups.
			EvaluationResultSegment xx2 = (EvaluationResultSegment) xx.get(2);
			EvaluationContext ctx2 = xx2.lineContext = new EvaluationContext(ctx, ctx.validationCtx,
					xx2);
			List<IElement> xxxx = Evaluator.evaluateElement(xx.get(2),
					EnvHelper.createValidPath(ctx2, "var2"), ctx2);
			// With T2(22) as base, var2 gives a single result: the base segment itself, since
			// T2(22) is one of var2's values.
			assertEquals(1, xxxx.size());
			assertEquals("T2(22): {T1:T1(10)} <- {rel2[has(rel3)]:T2(22)}", xxxx.get(0)
					.toString());
			// this() names the base, so this().var2 gives the same result as var2.
			List<IElement> xxxxx = Evaluator.evaluateElement(xx2, EnvHelper
					.createValidPath(ctx2, "this().var2"), ctx2);
			assertEquals(1, xxxxx.size());
			assertEquals("T2(22): {T1:T1(10)} <- {rel2[has(rel3)]:T2(22)}", xxxxx
					.get(0).toString());
			// no base context
			List<IElement> result = Evaluator.evaluateElement(null, EnvHelper
					.createValidPath(ctx, "var2.rel3.pdb3"), ctx);
			assertEquals(1, result.size());
			// Of var2's elements only T2(22) has rel3; it reaches one T3 whose pdb3 is true.
			assertEquals(
					"BooleanElement.trueValue.Text: {T2[pdi2 > 0 & pdi2 < 11]:T2(22)} <- {rel3.pdb3:T3(2)} <- {pdb3:BooleanElement.trueValue.Text}",
					result.get(0).toString());
		} catch (EvaluationException e) {
			fail(e.getMessage());
			return;
		}

		// now define a var using a global var
		VariableDefinition var3 = new VariableDefinition();
		var3.name = "var3";
		var3.type = td2.getName();
		var3.path = "var2.pdi2";
		ctx.validationCtx.addVariable(var3);
		ctx.validationCtx.parseAllVariables();
		try {
			List<VariableDefinition> allVariables = ctx.getAllVariables();
			// var1, var2 and var3.
			assertEquals(3, allVariables.size());
			List<IElement> xx = Evaluator.evaluateElement(null, EnvHelper
					.createValidPath(ctx, "var3"), ctx);
			// Without a base element this variable yields nothing, although var2's elements carry
			// the pdi2 values 2, 5 and 9.
			assertEquals(0, xx.size());
		} catch (EvaluationException e) {
			fail(e.getMessage());
			return;
		}

		// now define a var using another var with brackets
		VariableDefinition var4 = new VariableDefinition();
		var4.name = "var4";
		var4.type = td2.getName();
		// var4 keeps T2(20), T2(21) and T2(22), the elements with rel3.
		var4.path = "T2[has(rel3)]";
		ctx.validationCtx.addVariable(var4);
		VariableDefinition var5 = new VariableDefinition();
		var5.name = "var5";
		var5.type = td2.getName();
		var5.path = "var4.pdi2";
		ctx.validationCtx.addVariable(var5);
		// One parse call after both are added, because var5 refers to var4.
		ctx.validationCtx.parseAllVariables();
		try {
			List<VariableDefinition> allVariables = ctx.getAllVariables();
			// var1, var3, var4 and var5 from the view, plus the global var2.
			assertEquals(5, allVariables.size());
			List<IElement> result = Evaluator.evaluateElement(null, EnvHelper
					.createValidPath(ctx, "var5"), ctx);
			// As with var3, no base gives no values, although T2(22) in var4 has pdi2 9.
			assertEquals(0, result.size());
		} catch (EvaluationException e) {
			fail(e.getMessage());
			return;
		}
	}

	/**
	 * A boolean variable used in brackets filters elements; used as a path step, it yields the
	 * boolean.
	 */
	@Test
	public void testParseVariableAsFilter() {

		Environment env = EnvHelper.prepareTestEnvironment(); // a test
																// environment
		VariablesManager vMgr = (VariablesManager) env
				.getComponent("VariablesManager");
		// Here the variable goes straight into the global context, with no view context.
		EvaluationContext ctx = vMgr.globalContext;

		MetaModelManager mmm = (MetaModelManager) env
				.getComponent("MetaModelManager");
		MetaModel mm = mmm.getMetaModel();

		ModelKernelManager mgr = (ModelKernelManager) env
				.getComponent("KernelManager"); // used to create some mock
												// entities
		ModelHistoryManager hist = new ModelHistoryManager(); // used mock
																// entities will
																// be part of
																// the model
		env.addComponent(hist); // and will therefore require a model history
								// manager

		ElementEditingManager editor = new ElementEditingManager();
		editor.initialize(env); // a manager for model operations is also
								// required to work with them

		TypeDefinition td1 = new TypeDefinition();
		td1.setName("T1");
		TypeDefinition td2 = new TypeDefinition();
		td2.setName("T2");

		// the meta model looks like this
		// T1 -rel12-> T2

		mm.addType(td1);
		mm.addType(td2);
		PropertyDefinition rel12 = new PropertyDefinition(td1, "rel12", td2);

		VariableDefinition var = new VariableDefinition();
		var.name = "var1";
		// var1 is typed T1, while its path is a bare condition.
		var.type = "T1";
		var.path = "has(rel12)";
		ctx.validationCtx.addVariable(var);
		ctx.validationCtx.parseAllVariables();

		TypeManager tm1 = mgr.getTypeManager(td1);
		TypedElement te1 = tm1.loadElement(0);

		TypeManager tm2 = mgr.getTypeManager(td2);
		TypedElement te2 = tm2.loadElement(0);

		// te1 now satisfies has(rel12).
		te1.relateForTest(rel12, te2);

		try {

			// control
			List<IElement> results = Evaluator.evaluateElement(
					null, EnvHelper.createValidPath(ctx, td1, "T1[var1]"), ctx);
			assertEquals(1, results.size());
			assertEquals("T1(0): {T1[var1]:T1(0)}", results.get(0).toString());
			// The filter returns the loaded element itself, the same instance.
			assertTrue(results.get(0).getValue() == te1);
		} catch (EvaluationException e) {
			fail(e.getMessage());
			return;
		}

		try {

			List<IElement> results = Evaluator.evaluateElement(
					null, EnvHelper.createValidPath(ctx, td1, "T1.var1"), ctx);
			assertEquals(1, results.size());
			// As a step, var1 gives the boolean value with no segment chain.
			assertEquals("BooleanElement.trueValue.Text", results.get(0).toString());
		} catch (EvaluationException e) {
			fail(e.getMessage());
			return;
		}
	}

	/**
	 * A variable typed T2, evaluated from a T1 base, must raise an EvaluationException.
	 */
	@Test
	public void testWrongType() {
		IElement base; // contains the root element

		Environment env = EnvHelper.prepareTestEnvironment(); // a test
																// environment
		VariablesManager vMgr = (VariablesManager) env
				.getComponent("VariablesManager");
		EvaluationContext ctx = vMgr.globalContext;

		MetaModelManager mmm = (MetaModelManager) env
				.getComponent("MetaModelManager");
		MetaModel mm = mmm.getMetaModel();

		ModelKernelManager mgr = (ModelKernelManager) env
				.getComponent("KernelManager"); // used to create some mock
												// entities
		ModelHistoryManager hist = new ModelHistoryManager(); // used mock
																// entities will
																// be part of
																// the model
		env.addComponent(hist); // and will therefore require a model history
								// manager

		ElementEditingManager editor = new ElementEditingManager();
		editor.initialize(env); // a manager for model operations is also
								// required to work with them

		TypeDefinition td1 = new TypeDefinition();
		td1.setName("T1");
		TypeDefinition td2 = new TypeDefinition();
		td2.setName("T2");

		// the meta model consists of T1 and T2, where T2 has an integer
		// property pdi2

		mm.addType(td1);
		mm.addType(td2);
		// Only constructed, so that pdi2 exists on td2 for var2's path; no reference is kept.
		new PropertyDefinition(td2, "pdi2",
				BaseTypeFactory.getIntegerType());

		VariableDefinition var = new VariableDefinition();
		var.name = "var2";
		var.type= "T2";
		var.path = "pdi2";
		ctx.validationCtx.addVariable(var);
		ctx.validationCtx.parseAllVariables();

		TypeManager tm1 = mgr.getTypeManager(td1);
		// The only T1 element, so it is the base found below.
		TypedElement te1 = tm1.loadElement(0);

		// get the base and the lineCtx for further evaluation
		try {
			List<IElement> results = Evaluator.evaluateElement(
					null, EnvHelper.createValidPath(ctx, "T1"), ctx); // base
			// context
			base = results.get(0);
			assertEquals(te1, base.getValue());
		} catch (EvaluationException e) {
			fail(e.getMessage());
			return;
		}
		
		// var2 is defined for T2, not for T1 -> this will lead to an evaluation error
		try {
			Evaluator.evaluateElement(base, EnvHelper.createValidPath(ctx, td1, "var2"), ctx);
			fail("an error should occur here");
		} catch (EvaluationException e) {
			// The whole message is compared, including the leading newline.
			assertEquals("\nERROR in : EvaluationTextes.RuleProblem.Text", e.getMessage());
		}
	}

	/**
	 * Walks te1, te11, te111 and resolves var1 and var2 at each level.
	 */
	@Test
	public void testParentChildVariables() throws EvaluationException {

		// we walk down the children relation to check that the variables are resolved in the nested line contexts

		Environment env = EnvHelper.prepareTestEnvironment(); // a test
																// environment
		VariablesManager vMgr = (VariablesManager) env
				.getComponent("VariablesManager");
		EvaluationContext gctx = vMgr.globalContext;

		MetaModelManager mmm = (MetaModelManager) env
				.getComponent("MetaModelManager");
		MetaModel mm = mmm.getMetaModel();

		ModelKernelManager mgr = (ModelKernelManager) env
				.getComponent("KernelManager"); // used to create some mock
												// entities
		ModelHistoryManager hist = new ModelHistoryManager(); // used mock
																// entities will
																// be part of
																// the model
		env.addComponent(hist); // and will therefore require a model history
								// manager

		ElementEditingManager editor = new ElementEditingManager();
		editor.initialize(env); // a manager for model operations is also
								// required to work with them

		TypeDefinition td1 = new TypeDefinition();
		td1.setName("T1");

		// the meta model looks like this
		// T1 -children (to many)-> T1
		//
		// where the relation children is used to create a hierarchy

		mm.addType(td1);
		PropertyDefinition pdc = new PropertyDefinition(td1, "children", td1);
		pdc.setToMany(true);
		PropertyDefinition pdi = new PropertyDefinition(td1, "pdi",
				BaseTypeFactory.getIntegerType());

		// A view context whose validation context is a child of the global one.
		EvaluationContext viewCtx = new EvaluationContext(gctx,
				new ValidationContext(gctx.validationCtx));

		VariableDefinition var = new VariableDefinition();
		var.name = "var1";
		var.type = "T1";
		var.path = "pdi";
		viewCtx.validationCtx.addVariable(var);
		viewCtx.validationCtx.parseAllVariables();

		VariableDefinition var2 = new VariableDefinition();
		var2.name = "var2";
		// A string constant with no type set, so its value is the same for every element.
		var2.path = "\"global\"";
		vMgr.globalContext.validationCtx.addVariable(var2);
		vMgr.globalContext.validationCtx.parseAllVariables();
		// Evaluated once up front; every level below reads the stored value.
		vMgr.evaluateGlobalVariables();

		TypeManager tm1 = mgr.getTypeManager(td1);

		TypedElement te1 = tm1.loadElement(0);
		TypedElement te11 = tm1.loadElement(11);
		TypedElement te12 = tm1.loadElement(12);
		TypedElement te111 = tm1.loadElement(111);
		TypedElement te112 = tm1.loadElement(112);

		te1.relateForTest(pdc, te11);
		te1.relateForTest(pdc, te12);
		te11.relateForTest(pdc, te111);
		te11.relateForTest(pdc, te112);

		te11.setPropertyInternal(pdi, pdi.adaptValue(11));
		te12.setPropertyInternal(pdi, pdi.adaptValue(12));
		te111.setPropertyInternal(pdi, pdi.adaptValue(111));
		te112.setPropertyInternal(pdi, pdi.adaptValue(112));

		EvaluationResultSegment base; // contains the root element as value
		EvaluationContext ctx;
		List<IElement> results; // will contain the nested results

		// get the base and the lineCtx for further evaluation
		ctx = viewCtx;
		try {
			results = Evaluator.evaluateElement(null,
					EnvHelper.createValidPath(ctx, "T1"), ctx); // base context
			base = (EvaluationResultSegment) results.get(0);
			base.lineContext = new EvaluationContext(ctx, ctx.validationCtx);

			// check, that the result value is the te1 element
			assertEquals(te1, base.getValue());
		} catch (EvaluationException e) {
			fail(e.getMessage());
			return;
		}

		// The three paths are validated once against T1 and reused at every level.
		IOperand childPath = EnvHelper.createValidPath(ctx, td1, "children"); // path
																				// for
																				// "direct"
																				// children
		IOperand v1Path = EnvHelper.createValidPath(ctx, td1, "var1"); // path
																		// for
																		// var1
		IOperand v2Path = EnvHelper.createValidPath(ctx, td1, "var2"); // path
																		// for
																		// var2

		EvaluationResultSegment result11, result12, result111;
		IElement result112;
		// get the children from the root element
		ctx = base.lineContext;
		try {
			results = Evaluator.evaluateElement(base, childPath, ctx);
		} catch (EvaluationException e) {
			fail(e.getMessage());
			return;
		}
		assertEquals(2, results.size());
		result11 = (EvaluationResultSegment) results.get(0); // te11 element
		// Each level's line context is chained to its parent's, so nested lookups still reach view
		// and global variables.
		result11.lineContext = new EvaluationContext(ctx, ctx.validationCtx, result11);
		result12 = (EvaluationResultSegment) results.get(1); // te12 element
		// Children come back in the order they were related.
		assertEquals("T1(11): {T1:T1(0)} <- {children:T1(11)}", result11
				.toString());
		assertEquals("T1(12): {T1:T1(0)} <- {children:T1(12)}", result12
				.toString());
		// evaluate the var1 for te11
		ctx = result11.lineContext;
		try {
			results = Evaluator.evaluateElement(result11, v1Path, ctx);
		} catch (EvaluationException e) {
			fail(e.getMessage());
			return;
		}
		assertEquals(1, results.size());
		// var1 is pdi of the current element: 11 here, 111 one level down.
		assertEquals(
				"11: {T1:T1(0)} <- {children:T1(11)} <- {pdi:11}", results //var1 is added as page context
						.get(0).toString());
		// evaluate the var2 for te11
		try {
			results = Evaluator.evaluateElement(result11, v2Path, ctx);
		} catch (EvaluationException e) {
			fail(e.getMessage());
			return;
		}
		assertEquals(1, results.size());
		assertEquals("\"global\"", results.get(0).toString());
		// The result equals the value stored in the global context.
		assertEquals(vMgr.globalContext.getVariableValues(var2).get(0),
				results.get(0));
		// get the children of te11
		try {
			results = Evaluator.evaluateElement(result11, childPath, ctx);
		} catch (EvaluationException e) {
			fail(e.getMessage());
			return;
		}
		assertEquals(2, results.size());
		result111 = (EvaluationResultSegment) results.get(0); // te111 element
		result111.lineContext = new EvaluationContext(ctx, ctx.validationCtx, result111);
		// te112 gets no line context because nothing is evaluated for it.
		result112 = results.get(1); // te112 element
		assertEquals(
				"T1(111): {T1:T1(0)} <- {children:T1(11)} <- {children:T1(111)}",
				result111.toString());
		assertEquals(
				"T1(112): {T1:T1(0)} <- {children:T1(11)} <- {children:T1(112)}",
				result112.toString());
		// evaluate the var1 of te111
		ctx = result111.lineContext;
		try {
			results = Evaluator.evaluateElement(result111, v1Path, ctx);
		} catch (EvaluationException e) {
			fail(e.getMessage());
			return;
		}
		assertEquals(1, results.size());
		// The chain now spans three levels before the pdi step.
		assertEquals(
				"111: {T1:T1(0)} <- {children:T1(11)} <- {children:T1(111)} <- {pdi:111}",
				results.get(0).toString());
		// evaluate the var2 of te111
		try {
			results = Evaluator.evaluateElement(result111, v2Path, ctx);
		} catch (EvaluationException e) {
			fail(e.getMessage());
			return;
		}
		assertEquals(1, results.size());
		// The deeper level gets the same global value.
		assertEquals("\"global\"", results.get(0).toString());
		assertEquals(vMgr.globalContext.getVariableValues(var2).get(0),
				results.get(0));

	}
}
