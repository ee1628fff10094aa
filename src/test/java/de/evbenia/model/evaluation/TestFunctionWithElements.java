/*
 * Exercises the rule language's functions against model elements and checks both how rules parse
 * and what they evaluate to. Most tests hand a rule string to the helper in pm, which returns the
 * evaluated IElement list or checks the validation errors, editor partitions or evaluation message
 * of a faulty rule, reading data that ElementHelper prepares. Tests needing their own data build a
 * fresh Environment, add a type with properties, load and relate TypedElements, then call
 * Evaluator.evaluateElement directly. The line-based tests build EvaluationResultSegment trees
 * level by level, chaining line contexts, before evaluating a variable that sums the lines below.
 */
package de.evbenia.model.evaluation;

import de.evbenia.core.utils.InvalidArgumentException;
import de.evbenia.environment.Environment;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.elements.process.TypeManager;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.functions.FilterFunction;
import de.evbenia.model.evaluation.entities.operands.FilterCategory;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.evaluation.process.EnvHelper;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.filters.entities.NamedFilterGroup;
import de.evbenia.model.filters.process.ParametricFiltersManager;
import de.evbenia.model.metamodel.entities.MetaModel;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;
import de.evbenia.model.ruleparsing.entities.parser.RuleChain;
import de.evbenia.model.ruleparsing.entities.parser.RulePartition;
import de.evbenia.model.ruleparsing.process.Parser;
import de.evbenia.model.variables.process.VariablesManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

/**This class contains all tests for functions that need elements to be evaluated.
 */

public class TestFunctionWithElements {

	/**
	 * Helper that runs the parse and evaluate checks for most tests; JUnit 4 builds a new instance
	 * of the test class for each test method, so each test gets its own helper.
	 */
	ParametricTestHelper pm = new ParametricTestHelper();

	/**
	 * Checks that an operand, the editor partition list and the parsed RuleChain each give back
	 * the exact rule text, for a literal list with an index filter and for a function called on a
	 * type.
	 */
	@Test
	public void testFunctionToString() {
		String rule = "(111, 222)[1]";
		EvaluationContext ctx = ElementHelper.prepareGlobalContext();
		// createValidPath yields an operand whose toString must match the input character for
		// character, including the space after the comma.
		IOperand operand = EnvHelper.createValidPath(ctx, rule);
		Assert.assertEquals(rule, operand.toString());
		
		// The editor partition list keeps whitespace as WS partitions and tells the round list
		// bracket apart from the square filter brackets, which get FILTER_OPEN and FILTER_CLOSE.
		List<RulePartition> partitions = new Parser(ctx.validationCtx,null).parseForEditor(rule);
		Assert.assertEquals("[BRACKET_OPEN:'(', NUMBER:'111', COMMA:',', WS:' ', NUMBER:'222', BRACKET_CLOSE:')', FILTER_OPEN:'[', NUMBER:'1', FILTER_CLOSE:']']", partitions.toString());
		// scanAndParse builds the RuleChain; for a rule on one line its toIndentedString gives the
		// rule text back unchanged.
		RuleChain chain = new Parser(ctx.validationCtx,null).scanAndParse(rule);
		Assert.assertEquals(rule, chain.toIndentedString());
		
		// The second rule is checked against a newly prepared global context rather than the one
		// used for the literal list.
		ctx = ElementHelper.prepareGlobalContext();
		rule = "T3.sum(pdi3, pdd3)";
		operand = EnvHelper.createValidPath(ctx, rule);
		Assert.assertEquals(rule, operand.toString());
		partitions = new Parser(ctx.validationCtx,null).parseForEditor(rule);
		// The FUNCTION partition holds the name together with its opening bracket, "sum(", while
		// the closing bracket stays a separate BRACKET_CLOSE; pdi3 and pdd3 appear as plain NAME
		// partitions.
		Assert.assertEquals("[NAME:'T3', DOT:'.', FUNCTION:'sum(', NAME:'pdi3', COMMA:',', WS:' ', NAME:'pdd3', BRACKET_CLOSE:')']", partitions.toString());
		chain = new Parser(ctx.validationCtx,null).scanAndParse(rule);
		Assert.assertEquals(rule, chain.toIndentedString());
	}

	/**
	 * allElements returns every element of the named type whether it is called alone or behind
	 * another type, and a property chained after it maps each element to its value.
	 */
	@Test
	public void testAllElement() {
		String rule = "allElements(T2)";
		pm.toIndentedStringTest(rule, rule, rule, "[FUNCTION:'allElements(', NAME:'T2', BRACKET_CLOSE:')']");
		List<IElement> results = pm.rightTest(rule);
		// T2 holds 21 elements, and the value of each result is the element itself, which prints
		// as T2(0) to T2(20) in that order.
		Assert.assertEquals(21, results.size());
		
		List<Object> values = new ArrayList<Object>();
		for (IElement result : results) {
			values.add(result.getValue());
		}
		Assert.assertEquals("[T2(0), T2(1), T2(2), T2(3), T2(4), T2(5), T2(6), T2(7), T2(8), T2(9), T2(10), T2(11), T2(12), T2(13), T2(14), T2(15), T2(16), T2(17), T2(18), T2(19), T2(20)]", values.toString());

		// Chaining .pdi2 keeps one value per element and keeps their order, so zeros stay in place
		// rather than being dropped.
		rule = "allElements(T2).pdi2";
		pm.toIndentedStringTest(rule, rule, rule, "[FUNCTION:'allElements(', NAME:'T2', BRACKET_CLOSE:')', DOT:'.', NAME:'pdi2']");
		
		results = pm.rightTest(rule);
		Assert.assertEquals(21, results.size());

		values = new ArrayList<Object>();
		for (IElement result : results) {
			values.add(result.getValue());
		}
		// This is the T2.pdi2 column that many later tests rely on: 1, 2, 5, 4, 7, 10, twelve
		// zeros, -5 and two more zeros, which add up to 24.
		Assert.assertEquals("[1, 2, 5, 4, 7, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -5, 0, 0]"
				, values.toString());
		
		// Putting T1 in front of allElements does not narrow the set: all 21 T2 elements still
		// come back, in the same order.
		rule = "T1.allElements(T2)";
		pm.toIndentedStringTest(rule, rule, rule, "[NAME:'T1', DOT:'.', FUNCTION:'allElements(', NAME:'T2', BRACKET_CLOSE:')']");
		
		results = pm.rightTest(rule);
		Assert.assertEquals(21, results.size());

		values = new ArrayList<Object>();
		for (IElement result : results) {
			values.add(result.getValue());
		}
		Assert.assertEquals("[T2(0), T2(1), T2(2), T2(3), T2(4), T2(5), T2(6), T2(7), T2(8), T2(9), T2(10), T2(11), T2(12), T2(13), T2(14), T2(15), T2(16), T2(17), T2(18), T2(19), T2(20)]"
				, values.toString());

		// The T1 prefix followed by .pdi2 gives the same 21 values as the form without the prefix.
		rule = "T1.allElements(T2).pdi2";
		pm.toIndentedStringTest(rule, rule, rule, "[NAME:'T1', DOT:'.', FUNCTION:'allElements(', NAME:'T2', BRACKET_CLOSE:')', DOT:'.', NAME:'pdi2']");
		
		results = pm.rightTest(rule);
		Assert.assertEquals(21, results.size());
		
		values = new ArrayList<Object>();
		for (IElement result : results) {
			values.add(result.getValue());
		}
		Assert.assertEquals("[1, 2, 5, 4, 7, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -5, 0, 0]", values.toString());
	}
	
	/**
	 * Sorting in ascending order works in prefix, postfix and per-element form, with one or
	 * several sort keys, and on a literal list; a stray closing bracket is flagged.
	 */
	@Test
	public void testAscending() {
		// toNumber turns the sorted values into numbers, so the list prints them plainly: -5
		// first, then the fourteen zeros, then 1, 2, 4, 5, 7, 10.
		String rule = "ascending(T2.pdi2).toNumber()";
		pm.toIndentedStringTest(rule, rule, rule, "[FUNCTION:'ascending(', NAME:'T2', DOT:'.', NAME:'pdi2', BRACKET_CLOSE:')', DOT:'.', FUNCTION:'toNumber(', BRACKET_CLOSE:')']");		

		List<IElement> results = pm.rightTest(rule);
		Assert.assertEquals(21, results.size());
		Assert.assertEquals("[-5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 4, 5, 7, 10]", results.toString());

		// The postfix form applies ascending to the value column produced by T2.pdi2 and gives the
		// same order as the prefix form.
		rule = "T2.pdi2.ascending().toNumber()";
		pm.toIndentedStringTest(rule, rule, rule, "[NAME:'T2', DOT:'.', NAME:'pdi2', DOT:'.', FUNCTION:'ascending(', BRACKET_CLOSE:')', DOT:'.', FUNCTION:'toNumber(', BRACKET_CLOSE:')']");		

		results = pm.rightTest(rule);
		Assert.assertEquals(21, results.size());
		Assert.assertEquals("[-5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 4, 5, 7, 10]", results.toString());

		// Here the T2 elements themselves are sorted by pdi2 and only then read through .pdi2,
		// which again yields the sorted value list.
		rule = "T2.ascending(pdi2).pdi2.toNumber()";
		pm.toIndentedStringTest(rule, rule, rule, "[NAME:'T2', DOT:'.', FUNCTION:'ascending(', NAME:'pdi2', BRACKET_CLOSE:')', DOT:'.', NAME:'pdi2', DOT:'.', FUNCTION:'toNumber(', BRACKET_CLOSE:')']");		

		results = pm.rightTest(rule);
		Assert.assertEquals(21, results.size());
		Assert.assertEquals("[-5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 4, 5, 7, 10]", results.toString());

		// With several keys, pdi2 decides first and pdb2, pds2 and pdd2 only break ties. T2(18)
		// leads because only it holds -5, and the list ends with T2(0), T2(1), T2(3), T2(2),
		// T2(4), T2(5), matching pdi2 values 1, 2, 4, 5, 7, 10.
		rule = "T2.ascending(pdi2, pdb2, pds2, pdd2)";
		pm.toIndentedStringTest(rule, rule, rule, "[NAME:'T2', DOT:'.', FUNCTION:'ascending(', NAME:'pdi2', COMMA:',', WS:' ', NAME:'pdb2', COMMA:',', WS:' ', NAME:'pds2', COMMA:',', WS:' ', NAME:'pdd2', BRACKET_CLOSE:')']");		

		results = pm.rightTest(rule);
		Assert.assertEquals(21, results.size());
		List<Object> values = new ArrayList<Object>();
		for (IElement result : results) {
			values.add(result.getValue());
		}
		// Each result's value is the element, so the assertion compares element labels rather than
		// property values.
		Assert.assertEquals("[T2(18), T2(19), T2(14), T2(15), T2(16), T2(17), T2(20), T2(9), T2(11), T2(10), T2(12), T2(6), T2(8), T2(7), T2(13), T2(0), T2(1), T2(3), T2(2), T2(4), T2(5)]"
				, values.toString());
		
		rule = "(26, 12, 4, -5, 0, 56, 89, 3).ascending()";
		// In the expected partitions a negative literal splits into a MINUS partition followed by
		// a NUMBER partition.
		pm.toIndentedStringTest(rule, rule, rule, "[BRACKET_OPEN:'(', NUMBER:'26', COMMA:',', WS:' ', NUMBER:'12', COMMA:',', WS:' ', NUMBER:'4', COMMA:',', WS:' ', MINUS:'-', NUMBER:'5', COMMA:',', WS:' ', NUMBER:'0', COMMA:',', WS:' ', NUMBER:'56', COMMA:',', WS:' ', NUMBER:'89', COMMA:',', WS:' ', NUMBER:'3', BRACKET_CLOSE:')', DOT:'.', FUNCTION:'ascending(', BRACKET_CLOSE:')']");		
		
		results = pm.rightTest(rule);
		// All eight literal values come back sorted, with -5 first and 89 last.
		Assert.assertEquals(8, results.size());
		Assert.assertEquals("[-5, 0, 3, 4, 12, 26, 56, 89]", results.toString());
		
		rule = "ascending(T2.pdi2))";
		// The extra closing bracket leaves the earlier partitions without errors, and
		// NOT_VALID_TEXT sits only on the final BRACKET_CLOSE.
		pm.errorStringTest(rule, rule, rule, "[FUNCTION:'ascending(', NAME:'T2', DOT:'.', NAME:'pdi2', BRACKET_CLOSE:')', BRACKET_CLOSE:')' {NOT_VALID_TEXT}]");
	}
	
	/**
	 * average pools all its values when given full paths or literals, but works element by element
	 * when called on a type; arguments that are not a date or number are rejected at validation.
	 */
	@Test
	public void testAverage() {
		String rule = "average(T2.pdi2)";
		pm.toIndentedStringTest(rule, rule, rule, "[FUNCTION:'average(', NAME:'T2', DOT:'.', NAME:'pdi2', BRACKET_CLOSE:')']");
		List<IElement> results = pm.rightTest(rule);
		Assert.assertEquals(1, results.size());
		// The T2.pdi2 column sums to 24 over 21 elements, and 24/21 and 8/7 are the same real
		// number, so both divisions round to the same double and the comparison can be exact.
		Assert.assertEquals(8 / 7., results.get(0).getValue());

		// On the type the average is taken per element; each T2 element has one pdi2 value, so the
		// 21 averages equal the values themselves.
		rule = "T2.average(pdi2).toNumber()";
		pm.toIndentedStringTest(rule, rule, rule, "[NAME:'T2', DOT:'.', FUNCTION:'average(', NAME:'pdi2', BRACKET_CLOSE:')', DOT:'.', FUNCTION:'toNumber(', BRACKET_CLOSE:')']");		
		results = pm.rightTest(rule);
		Assert.assertEquals(21, results.size());
		// Whole-number averages print as integers here because toNumber is applied to the results.
		Assert.assertEquals("[1, 2, 5, 4, 7, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -5, 0, 0]", results.toString());

		rule = "T2.pdi2.average()";
		pm.toIndentedStringTest(rule, rule, rule, "[NAME:'T2', DOT:'.', NAME:'pdi2', DOT:'.', FUNCTION:'average(', BRACKET_CLOSE:')']");		
		results = pm.rightTest(rule);
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(8 / 7., results.get(0).getValue());

		rule = "T2.average(pdd2)";
		pm.toIndentedStringTest(rule, rule, rule, "[NAME:'T2', DOT:'.', FUNCTION:'average(', NAME:'pdd2', BRACKET_CLOSE:')']");		
		results = pm.rightTest(rule);
		Assert.assertEquals(21, results.size());
		// The pdd2 column is zero except at positions 9 to 12 (0.5, 612.4, 6, 481872) and at
		// position 19 (-8.3).
		Assert.assertEquals("[0, 0, 0, 0, 0, 0, 0, 0, 0, 0.5, 612.4, 6, 481872, 0, 0, 0, 0, 0, 0, -8.3, 0]", results.toString());

		rule = "T2.average(pdd2, pdi2)";
		pm.toIndentedStringTest(rule, rule, rule, "[NAME:'T2', DOT:'.', FUNCTION:'average(', NAME:'pdd2', COMMA:',', WS:' ', NAME:'pdi2', BRACKET_CLOSE:')']");		
		results = pm.rightTest(rule);
		Assert.assertEquals(21, results.size());
		// Each element averages its own pdd2 and pdi2. Examples: element 0 gives (0 + 1) / 2 =
		// 0.5, element 12 gives 481872 / 2 = 240936, and element 19 gives -8.3 / 2 = -4.15.
		Assert.assertEquals("[0.5, 1, 2.5, 2, 3.5, 5, 0, 0, 0, 0.25, 306.2, 3, 240936, 0, 0, 0, 0, 0, -2.5, -4.15, 0]", results.toString());

		rule = "average(T2.pdd2, T2.pdi2)";
		pm.toIndentedStringTest(rule, rule, rule, "[FUNCTION:'average(', NAME:'T2', DOT:'.', NAME:'pdd2', COMMA:',', WS:' ', NAME:'T2', DOT:'.', NAME:'pdi2', BRACKET_CLOSE:')']");		
		results = pm.rightTest(rule);
		Assert.assertEquals(1, results.size());
		// Both paths feed one pool of 42 values. The pdd2 values add up to 482482.6 and the pdi2
		// values to 24, so the mean is 482506.6 / 42 = 11488.2523...
		Assert.assertEquals(Double.valueOf(11488.252380952381), results.get(0).getValue());

		rule = "average(10, 12, 14)";
		pm.toIndentedStringTest(rule, rule, rule, "[FUNCTION:'average(', NUMBER:'10', COMMA:',', WS:' ', NUMBER:'12', COMMA:',', WS:' ', NUMBER:'14', BRACKET_CLOSE:')']");		
		results = pm.rightTest(rule);
		Assert.assertEquals(1, results.size());
		// assertEquals here compares boxed objects, so the mean of 10, 12 and 14 must come back as
		// the Integer 12, not the Double 12.0.
		Assert.assertEquals(12, results.get(0).getValue());

		rule = "average(10, -12, 14)";
		pm.toIndentedStringTest(rule, rule, rule, "[FUNCTION:'average(', NUMBER:'10', COMMA:',', WS:' ', MINUS:'-', NUMBER:'12', COMMA:',', WS:' ', NUMBER:'14', BRACKET_CLOSE:')']");		
		results = pm.rightTest(rule);
		Assert.assertEquals(1, results.size());
		// (10 - 12 + 14) / 3 = 4, again an Integer because the mean is whole.
		Assert.assertEquals(4, results.get(0).getValue());

		rule = "average(\"any text\".toNumber())";
		pm.toIndentedStringTest(rule, rule, rule, "[FUNCTION:'average(', TEXT:'\"any text\"', DOT:'.', FUNCTION:'toNumber(', BRACKET_CLOSE:')', BRACKET_CLOSE:')']");		
		results = pm.rightTest(rule);
		Assert.assertEquals(1, results.size());
		// Text that is not a number becomes 0 through toNumber, so average gets one value of 0.
		Assert.assertEquals(0, results.get(0).getValue());
		
		rule = "average(true.toNumber())";
		pm.toIndentedStringTest(rule, rule, rule, "[FUNCTION:'average(', TRUE:'true', DOT:'.', FUNCTION:'toNumber(', BRACKET_CLOSE:')', BRACKET_CLOSE:')']");		
		results = pm.rightTest(rule);
		Assert.assertEquals(1, results.size());
		// true becomes 1 through toNumber.
		Assert.assertEquals(1, results.get(0).getValue());
		
		rule = "average(T2)";
		// Without an explicit conversion, an element, a text or a boolean argument is marked
		// DATE_OR_NUMBER_EXPECTED on the argument's own partition.
		pm.errorStringTest(rule, rule, rule, "[FUNCTION:'average(', NAME:'T2' {DATE_OR_NUMBER_EXPECTED}, BRACKET_CLOSE:')']");
		rule = "average(\"any text\")";
		pm.errorStringTest(rule, rule, rule, "[FUNCTION:'average(', TEXT:'\"any text\"' {DATE_OR_NUMBER_EXPECTED}, BRACKET_CLOSE:')']");
		rule = "average(true)";
		pm.errorStringTest(rule, rule, rule, "[FUNCTION:'average(', TRUE:'true' {DATE_OR_NUMBER_EXPECTED}, BRACKET_CLOSE:')']");
	}

	/**
	 * Builds a small graph of T elements in which an element can have several parents, then
	 * evaluates checkParents on one element against the pd property.
	 */
	@Test
	public void testCheckParents() throws InvalidArgumentException, EvaluationException {
		// A separate test environment is used so that the type T and its elements do not mix with
		// the ElementHelper data.
		Environment env = EnvHelper.prepareTestEnvironment();
		MetaModelManager mmm = (MetaModelManager)env.getComponent("MetaModelManager");
		MetaModel mm = mmm.getMetaModel();
		// T gets a String property pd and a pair of relations to itself. children and parent are
		// set as each other's reverse and both are to-many, so one element can hang under several
		// parents.
		TypeDefinition td = new TypeDefinition();
		td.setName("T");
		mm.addType(td);
		PropertyDefinition pd = new PropertyDefinition(td, "pd", mm.getType("String"));
		PropertyDefinition pde = new PropertyDefinition(td, "parent", td);
		PropertyDefinition pdk = new PropertyDefinition(td, "children", td);
		pdk.reverse = pde;
		pde.reverse = pdk;
		pdk.setToMany(true);
		pde.setToMany(true);
		
		// Elements are loaded through the TypeManager of T with keys 1 to 8; pd is stored after
		// adaptValue converts the literal for the property.
		ModelKernelManager mgr = (ModelKernelManager)env.getComponent("KernelManager");
		TypeManager tm1 = mgr.getTypeManager(td);
		TypedElement te1 = tm1.loadElement(1);
		PropertyHandler.setFieldEntry(te1, pd, pd.adaptValue("11111"));
		TypedElement te2 = tm1.loadElement(2);
		PropertyHandler.setFieldEntry(te2, pd, pd.adaptValue("11111"));
		TypedElement te3 = tm1.loadElement(3);
		PropertyHandler.setFieldEntry(te3, pd, pd.adaptValue("22222"));
		TypedElement te4 = tm1.loadElement(4);
		PropertyHandler.setFieldEntry(te4, pd, pd.adaptValue("11111"));
		TypedElement te5 = tm1.loadElement(5);
		PropertyHandler.setFieldEntry(te5, pd, pd.adaptValue("11111"));
		// Relating through children builds this graph: te5 has parents te1 and te2, te6 has te3
		// and te4, te7 has te5 and te6, and te8 has te7. Of the pd values, te3, te6, te7 and te8
		// hold "22222" and the others "11111".
		PropertyHandler.relate(te1, pdk, te5, null, true);
		PropertyHandler.relate(te2, pdk, te5, null, true);
		TypedElement te6 = tm1.loadElement(6);
		PropertyHandler.setFieldEntry(te6, pd, pd.adaptValue("22222"));
		PropertyHandler.relate(te3, pdk, te6, null, true);
		PropertyHandler.relate(te4, pdk, te6, null, true);
		TypedElement te7 = tm1.loadElement(7);
		PropertyHandler.setFieldEntry(te7, pd, pd.adaptValue("22222"));
		PropertyHandler.relate(te5, pdk, te7, null, true);
		PropertyHandler.relate(te6, pdk, te7, null, true);
		TypedElement te8 = tm1.loadElement(8);
		PropertyHandler.setFieldEntry(te8, pd, pd.adaptValue("22222"));
		PropertyHandler.relate(te7, pdk, te8, null, true);
		
		VariablesManager vMgr = (VariablesManager)env.getComponent("VariablesManager");
		// The global context of this environment's VariablesManager is passed to the helper's
		// context-taking overloads, so the rule is resolved against the type built above.
		EvaluationContext ctx = vMgr.globalContext;

		String rule = "T[7].checkParents(pd = \"22222\")";
		pm.toIndentedStringTest(ctx, null, rule, rule, rule, 
				"[NAME:'T', FILTER_OPEN:'[', NUMBER:'7', FILTER_CLOSE:']', DOT:'.', FUNCTION:'checkParents(', NAME:'pd', WS:' ', EQUALS:'=', WS:' ', TEXT:'\"22222\"', BRACKET_CLOSE:')']");
		// checkParents yields a single boolean, and here that boolean is true.
		List<IElement> results = pm.rightTest(ctx, null, rule);
		Assert.assertEquals(1, results.size());
		Assert.assertTrue(results.get(0).getBooleanValue());
		
	}
	
	/**
	 * Builds a three-level tree, creates line segments for it level by level, and checks that a
	 * recursive variable summed over the lines below gives the right totals for each line.
	 */
	@Test
	public void testChildElementsFunction1() throws Exception {
		
		Environment env = EnvHelper.prepareTestEnvironment();
		MetaModelManager mmm = (MetaModelManager)env.getComponent("MetaModelManager");
		MetaModel mm = mmm.getMetaModel();
		TypeDefinition td = new TypeDefinition();
		td.setName("T");
		mm.addType(td);
		// pd and qty are both Integer properties. qty is filled through pd.adaptValue, and with
		// both properties Integer-typed it stores 2 for every element.
		PropertyDefinition pd = new PropertyDefinition(td, "pd", mm.getType("Integer"));
		PropertyDefinition qty = new PropertyDefinition(td, "qty", mm.getType("Integer"));
		PropertyDefinition pde = new PropertyDefinition(td, "parent", td);
		PropertyDefinition pdk = new PropertyDefinition(td, "children", td);
		pdk.reverse = pde;
		pde.reverse = pdk;
		pdk.setToMany(true);
		pde.setToMany(true);
		
		ModelKernelManager mgr = (ModelKernelManager)env.getComponent("KernelManager");
		TypeManager tm = mgr.getTypeManager(td);
		// Each element's pd is 10 plus its key, so the qty * pd term is 2 * (10 + key): 22 for
		// te1, 24 for te2 and so on up to 38 for te9.
		TypedElement te1 = tm.loadElement(1);
		PropertyHandler.setFieldEntry(te1, pd, pd.adaptValue(11));
		PropertyHandler.setFieldEntry(te1, qty, pd.adaptValue(2));
		TypedElement te2 = tm.loadElement(2);
		PropertyHandler.setFieldEntry(te2, pd, pd.adaptValue(12));
		PropertyHandler.setFieldEntry(te2, qty, pd.adaptValue(2));
		PropertyHandler.relate(te1, pdk, te2, null, true);
		TypedElement te3 = tm.loadElement(3);
		PropertyHandler.setFieldEntry(te3, pd, pd.adaptValue(13));
		PropertyHandler.setFieldEntry(te3, qty, pd.adaptValue(2));
		PropertyHandler.relate(te1, pdk, te3, null, true);
		TypedElement te4 = tm.loadElement(4);
		PropertyHandler.setFieldEntry(te4, pd, pd.adaptValue(14));
		PropertyHandler.setFieldEntry(te4, qty, pd.adaptValue(2));
		PropertyHandler.relate(te1, pdk, te4, null, true);
		TypedElement te5 = tm.loadElement(5);
		PropertyHandler.setFieldEntry(te5, pd, pd.adaptValue(15));
		PropertyHandler.setFieldEntry(te5, qty, pd.adaptValue(2));
		PropertyHandler.relate(te2, pdk, te5, null, true);
		TypedElement te6 = tm.loadElement(6);
		PropertyHandler.setFieldEntry(te6, pd, pd.adaptValue(16));
		PropertyHandler.setFieldEntry(te6, qty, pd.adaptValue(2));
		PropertyHandler.relate(te2, pdk, te6, null, true);
		TypedElement te7 = tm.loadElement(7);
		PropertyHandler.setFieldEntry(te7, pd, pd.adaptValue(17));
		PropertyHandler.setFieldEntry(te7, qty, pd.adaptValue(2));
		PropertyHandler.relate(te3, pdk, te7, null, true);
		TypedElement te8 = tm.loadElement(8);
		PropertyHandler.setFieldEntry(te8, pd, pd.adaptValue(18));
		PropertyHandler.setFieldEntry(te8, qty, pd.adaptValue(2));
		PropertyHandler.relate(te7, pdk, te8, null, true);
		TypedElement te9 = tm.loadElement(9);
		PropertyHandler.setFieldEntry(te9, pd, pd.adaptValue(19));
		PropertyHandler.setFieldEntry(te9, qty, pd.adaptValue(2));
		PropertyHandler.relate(te7, pdk, te9, null, true);
		
		//[T(1)] <- {children:T(2)} <- {parent:T(1)}
		//[T(2)] <- {children:T(5)} <- {parent:T(2)}
		//        <- {children:T(6)} <- {parent:T(2)}
		//[T(3)] <- {children:T(7)} <- {parent:T(3)}
		//[T(4)] 
		//[T(7)] <- {children:T(8)} <- {parent:T(7)}
		//        <- {children:T(9)} <- {parent:T(7)}

		VariablesManager vMgr = (VariablesManager)env.getComponent("VariablesManager");
		// Variables are registered in the validation context of the environment's global
		// evaluation context, which all the line contexts below descend from.
		EvaluationContext ctx = vMgr.globalContext;
		
		// The value of v on a line is the sum of v over the lines one level below plus that line's
		// own qty * pd. Leaves have no lines below, so their sum term adds nothing.
		VariableDefinition v = new VariableDefinition();
		v.name = "v";
		v.type = td.getName();
		v.path = "sum(lineLevelBelow(T).v) + qty * pd";
		ctx.validationCtx.addVariable(v);
		// parseAllVariables runs after addVariable so that v's path is parsed before
		// getCorrectPath is used in the evaluation further down.
		ctx.validationCtx.parseAllVariables();

		//list root elements
		EvaluationResultSegment seg;
		// Only te1 has no parent, so the filter on an empty parent yields one root segment.
		IOperand operand = EnvHelper.createValidPath(ctx, "T[empty(parent)]");
		List<IElement> rootElements = Evaluator.evaluateElement(null, operand, ctx);
		for (IElement element : rootElements) {
			seg = (EvaluationResultSegment)element;
			// Each root segment gets its own line context, a child of the global context that also
			// carries the segment.
			seg.lineContext = new EvaluationContext(ctx, ctx.validationCtx, seg);
		}
		Assert.assertEquals(1, rootElements.size());

		//step down to level 1
		EvaluationResultSegment pElement = (EvaluationResultSegment)rootElements.get(0);
		// The root's line context becomes the parent context for the next level's lines.
		EvaluationContext pCtx = pElement.lineContext;
		
		// The same "T.children" operand is used at every level; what changes is the parent segment
		// passed as the first argument, so each call yields only that parent's children.
		IOperand cOperand = EnvHelper.createValidPath(ctx, "T.children");		
		List<IElement> level1Elements = Evaluator.evaluateElement(pElement, cOperand, pCtx);
		for (IElement element : level1Elements) {
			seg = (EvaluationResultSegment)element;
			// Each child line gets a context under its parent's context, and addChildLineContext
			// registers it there. The expected totals later equal a sum over exactly these
			// registered lines.
			seg.lineContext = new EvaluationContext(pCtx, pCtx.validationCtx, seg);
			pCtx.addChildLineContext(seg.lineContext);
		}
		Assert.assertEquals(3, level1Elements.size());
		// The children come back in the order in which they were related to te1.
		Assert.assertEquals(te2, level1Elements.get(0).getValue());
		Assert.assertEquals(te3, level1Elements.get(1).getValue());
		Assert.assertEquals(te4, level1Elements.get(2).getValue());

		//step down to level 21 (children of T(2))
		EvaluationResultSegment p2 = (EvaluationResultSegment)level1Elements.get(0);
		// Second level under T(2): the children of te2 are te5 and te6.
		EvaluationContext p2Ctx = p2.lineContext;
		List<IElement> level21Elements = Evaluator.evaluateElement(p2, cOperand, p2Ctx);
		for (IElement element : level21Elements) {
			seg = (EvaluationResultSegment)element;
			seg.lineContext = new EvaluationContext(p2Ctx, p2Ctx.validationCtx, seg);
			p2Ctx.addChildLineContext(seg.lineContext);
		}
		Assert.assertEquals(2, level21Elements.size());
		Assert.assertEquals(te5, level21Elements.get(0).getValue());
		Assert.assertEquals(te6, level21Elements.get(1).getValue());
		
		//step down to level 22 (children of T(3))
		EvaluationResultSegment p3 = (EvaluationResultSegment)level1Elements.get(1);
		// Second level under T(3): te3 has the single child te7, which has children of its own.
		EvaluationContext p3Ctx = p3.lineContext;
		List<IElement> level22Elements = Evaluator.evaluateElement(p3, cOperand, p3Ctx);
		for (IElement element : level22Elements) {
			seg = (EvaluationResultSegment)element;
			seg.lineContext = new EvaluationContext(p3Ctx, p3Ctx.validationCtx, seg);
			p3Ctx.addChildLineContext(seg.lineContext);
		}
		Assert.assertEquals(1, level22Elements.size());
		Assert.assertEquals(te7, level22Elements.get(0).getValue());
		
		//step down to level 3 (children of T(7))
		EvaluationResultSegment p7 = (EvaluationResultSegment)level22Elements.get(0);
		// Third level under T(7): te8 and te9 are leaves, so the tree is complete after this step.
		EvaluationContext p7Ctx = p7.lineContext;
		List<IElement> level3Elements = Evaluator.evaluateElement(p7, cOperand, p7Ctx);
		for (IElement element : level3Elements) {
			seg = (EvaluationResultSegment)element;
			seg.lineContext = new EvaluationContext(p7Ctx, p7Ctx.validationCtx, seg);
			p7Ctx.addChildLineContext(seg.lineContext);
		}
		Assert.assertEquals(2, level3Elements.size());
		Assert.assertEquals(te8, level3Elements.get(0).getValue());
		Assert.assertEquals(te9, level3Elements.get(1).getValue());

		//Evaluation of the variable for the root parent
		List<IElement> columnElements = Evaluator.evaluateElement(pElement, v.getCorrectPath(), pCtx); 
		// Worked totals: te8 = 36 and te9 = 38 are leaves. te7 = 36 + 38 + 34 = 108, te5 = 30, te6
		// = 32, te2 = 30 + 32 + 24 = 86, te3 = 108 + 26 = 134 and te4 = 28. The root te1 = 86 +
		// 134 + 28 + 22 = 270.
		Assert.assertEquals(1, columnElements.size());
		Assert.assertEquals(270, columnElements.get(0).getValue());
		
		//result for lines on level 1
		Assert.assertEquals(86, p2.lineContext.getVariableValues(v).get(0).getValue());
		// The per-line values are read from each line's context after only the root was evaluated
		// directly; they match the subtotals traced above.
		Assert.assertEquals(134, p3.lineContext.getVariableValues(v).get(0).getValue());
		EvaluationResultSegment p4 = (EvaluationResultSegment)level1Elements.get(2);
		// te4 has no children, so its value is just 2 * 14 = 28.
		Assert.assertEquals(28, p4.lineContext.getVariableValues(v).get(0).getValue());
		
		//result for lines on level 21
		EvaluationResultSegment p5 = (EvaluationResultSegment)level21Elements.get(0);
		// The leaves under te2 hold only their own terms: 2 * 15 = 30 and 2 * 16 = 32.
		Assert.assertEquals(30, p5.lineContext.getVariableValues(v).get(0).getValue());
		EvaluationResultSegment p6 = (EvaluationResultSegment)level21Elements.get(1);
		Assert.assertEquals(32, p6.lineContext.getVariableValues(v).get(0).getValue());
		
		//result for lines on level 22
		Assert.assertEquals(108, p7.lineContext.getVariableValues(v).get(0).getValue());
	}

	/**
	 * Same tree and variable as the test before, but with calculatingLinesBelow set during
	 * construction. This shows that evaluating v is refused while the flag is set and gives the
	 * same totals once it is cleared.
	 */
	@Test
	public void testChildElementsFunction2() throws Exception {
		
		Environment env = EnvHelper.prepareTestEnvironment();
		MetaModelManager mmm = (MetaModelManager)env.getComponent("MetaModelManager");
		MetaModel mm = mmm.getMetaModel();
		TypeDefinition td = new TypeDefinition();
		td.setName("T");
		mm.addType(td);
		PropertyDefinition pd = new PropertyDefinition(td, "pd", mm.getType("Integer"));
		PropertyDefinition qty = new PropertyDefinition(td, "qty", mm.getType("Integer"));
		PropertyDefinition pde = new PropertyDefinition(td, "parent", td);
		PropertyDefinition pdk = new PropertyDefinition(td, "children", td);
		pdk.reverse = pde;
		pde.reverse = pdk;
		pdk.setToMany(true);
		pde.setToMany(true);
		
		ModelKernelManager mgr = (ModelKernelManager)env.getComponent("KernelManager");
		TypeManager tm = mgr.getTypeManager(td);
		TypedElement te1 = tm.loadElement(1);
		PropertyHandler.setFieldEntry(te1, pd, pd.adaptValue(11));
		PropertyHandler.setFieldEntry(te1, qty, pd.adaptValue(2));
		TypedElement te2 = tm.loadElement(2);
		PropertyHandler.setFieldEntry(te2, pd, pd.adaptValue(12));
		PropertyHandler.setFieldEntry(te2, qty, pd.adaptValue(2));
		PropertyHandler.relate(te1, pdk, te2, null, true);
		TypedElement te3 = tm.loadElement(3);
		PropertyHandler.setFieldEntry(te3, pd, pd.adaptValue(13));
		PropertyHandler.setFieldEntry(te3, qty, pd.adaptValue(2));
		PropertyHandler.relate(te1, pdk, te3, null, true);
		TypedElement te4 = tm.loadElement(4);
		PropertyHandler.setFieldEntry(te4, pd, pd.adaptValue(14));
		PropertyHandler.setFieldEntry(te4, qty, pd.adaptValue(2));
		PropertyHandler.relate(te1, pdk, te4, null, true);
		TypedElement te5 = tm.loadElement(5);
		PropertyHandler.setFieldEntry(te5, pd, pd.adaptValue(15));
		PropertyHandler.setFieldEntry(te5, qty, pd.adaptValue(2));
		PropertyHandler.relate(te2, pdk, te5, null, true);
		TypedElement te6 = tm.loadElement(6);
		PropertyHandler.setFieldEntry(te6, pd, pd.adaptValue(16));
		PropertyHandler.setFieldEntry(te6, qty, pd.adaptValue(2));
		PropertyHandler.relate(te2, pdk, te6, null, true);
		TypedElement te7 = tm.loadElement(7);
		PropertyHandler.setFieldEntry(te7, pd, pd.adaptValue(17));
		PropertyHandler.setFieldEntry(te7, qty, pd.adaptValue(2));
		PropertyHandler.relate(te3, pdk, te7, null, true);
		TypedElement te8 = tm.loadElement(8);
		PropertyHandler.setFieldEntry(te8, pd, pd.adaptValue(18));
		PropertyHandler.setFieldEntry(te8, qty, pd.adaptValue(2));
		PropertyHandler.relate(te7, pdk, te8, null, true);
		TypedElement te9 = tm.loadElement(9);
		PropertyHandler.setFieldEntry(te9, pd, pd.adaptValue(19));
		PropertyHandler.setFieldEntry(te9, qty, pd.adaptValue(2));
		PropertyHandler.relate(te7, pdk, te9, null, true);
		
		//[T(1)] <- {children:T(2)} <- {parent:T(1)}
		//[T(2)] <- {children:T(5)} <- {parent:T(2)}
		//        <- {children:T(6)} <- {parent:T(2)}
		//[T(3)] <- {children:T(7)} <- {parent:T(3)}
		//[T(4)] 
		//[T(7)] <- {children:T(8)} <- {parent:T(7)}
		//        <- {children:T(9)} <- {parent:T(7)}

		VariablesManager vMgr = (VariablesManager)env.getComponent("VariablesManager");
		EvaluationContext ctx = vMgr.globalContext;
		
		VariableDefinition v = new VariableDefinition();
		v.name = "v";
		v.type = td.getName();
		v.path = "sum(lineLevelBelow(T).v) + qty * pd";
		ctx.validationCtx.addVariable(v);
		ctx.validationCtx.parseAllVariables();

		Set<VariableDefinition> vars = new HashSet<VariableDefinition>();
		vars.add(v);
		
		//list root elements
		EvaluationResultSegment seg;
		// The root filter is built before the flag is set, and the lines are listed after it is
		// set; listing and stepping down still succeed with the flag on.
		IOperand operand = EnvHelper.createValidPath(ctx, "T[empty(parent)]");
		// The flag is set on the global context, while the evaluation attempts below go through
		// the root's line context beneath it.
		ctx.calculatingLinesBelow = true;
		List<IElement> rootElements = Evaluator.evaluateElement(null, operand, ctx);
		for (IElement element : rootElements) {
			seg = (EvaluationResultSegment)element;
			seg.lineContext = new EvaluationContext(ctx, ctx.validationCtx, seg);
		}
		Assert.assertEquals(1, rootElements.size());

		//step down to level 1 (grandparent g, parent p)
		EvaluationResultSegment pElement = (EvaluationResultSegment)rootElements.get(0);
		EvaluationContext pCtx = pElement.lineContext;
		
		IOperand cOperand = EnvHelper.createValidPath(ctx, "T.children");		
		List<IElement> level1Elements = Evaluator.evaluateElement(pElement, cOperand, pCtx);
		for (IElement element : level1Elements) {
			seg = (EvaluationResultSegment)element;
			seg.lineContext = new EvaluationContext(pCtx, pCtx.validationCtx, seg);
			pCtx.addChildLineContext(seg.lineContext);
		}
		Assert.assertEquals(3, level1Elements.size());
		Assert.assertEquals(te2, level1Elements.get(0).getValue());
		Assert.assertEquals(te3, level1Elements.get(1).getValue());
		Assert.assertEquals(te4, level1Elements.get(2).getValue());
		EvaluationResultSegment p2 = (EvaluationResultSegment)level1Elements.get(0);
		EvaluationResultSegment p3 = (EvaluationResultSegment)level1Elements.get(1);
		// te4 is kept now because its value is read at the end, after the later levels are built.
		EvaluationResultSegment p4 = (EvaluationResultSegment)level1Elements.get(2);

		//Evaluation of the variable for the root parent is rejected while lines below are still being calculated
		try {
			// Checking that the rule has no errors first makes sure the expected exception comes
			// from evaluation and not from a parse problem.
			Assert.assertFalse(v.getRule().hasErrors());
			Evaluator.evaluateElement(pElement, v.getCorrectPath(), pCtx); 
			// Reaching this line means no exception was thrown, which fails the test.
			Assert.fail();
		}
		catch(EvaluationException e) {
			// The message carries the Calculating text key, which sets this refusal apart from
			// other evaluation errors.
			Assert.assertEquals("\nERROR in : EvaluationTextes.Calculating.Text", e.getMessage());
		}

		//step down to level 21 (children of T(2))
		EvaluationContext p2Ctx = p2.lineContext;
		// The remaining levels are built exactly as in the first test, while the flag is still
		// set.
		List<IElement> level21Elements = Evaluator.evaluateElement(p2, cOperand, p2Ctx);
		for (IElement element : level21Elements) {
			seg = (EvaluationResultSegment)element;
			seg.lineContext = new EvaluationContext(p2Ctx, p2Ctx.validationCtx, seg);
			p2Ctx.addChildLineContext(seg.lineContext);
		}
		Assert.assertEquals(2, level21Elements.size());
		Assert.assertEquals(te5, level21Elements.get(0).getValue());
		Assert.assertEquals(te6, level21Elements.get(1).getValue());
		
		//step down to level 22 (children of T(3))
		EvaluationContext p3Ctx = p3.lineContext;
		List<IElement> level22Elements = Evaluator.evaluateElement(p3, cOperand, p3Ctx);
		for (IElement element : level22Elements) {
			seg = (EvaluationResultSegment)element;
			seg.lineContext = new EvaluationContext(p3Ctx, p3Ctx.validationCtx, seg);
			p3Ctx.addChildLineContext(seg.lineContext);
		}
		Assert.assertEquals(1, level22Elements.size());
		Assert.assertEquals(te7, level22Elements.get(0).getValue());
		
		//step down to level 3 (children of T(7))
		EvaluationResultSegment p7 = (EvaluationResultSegment)level22Elements.get(0);
		EvaluationContext p7Ctx = p7.lineContext;
		List<IElement> level3Elements = Evaluator.evaluateElement(p7, cOperand, p7Ctx);
		for (IElement element : level3Elements) {
			seg = (EvaluationResultSegment)element;
			seg.lineContext = new EvaluationContext(p7Ctx, p7Ctx.validationCtx, seg);
			p7Ctx.addChildLineContext(seg.lineContext);
		}
		Assert.assertEquals(2, level3Elements.size());
		Assert.assertEquals(te8, level3Elements.get(0).getValue());
		Assert.assertEquals(te9, level3Elements.get(1).getValue());

		//Evaluation of the variable for the root parent after all lines are known
		ctx.calculatingLinesBelow = false;
		// The flag was cleared on the global context, and evaluation through the root's line
		// context now succeeds, so the child contexts see the flag of the context they descend
		// from. The result is the same 270 as before.
		List<IElement> columnElements = Evaluator.evaluateElement(pElement, v.getCorrectPath(), pCtx); 
		Assert.assertEquals(1, columnElements.size());
		Assert.assertEquals(270, columnElements.get(0).getValue());
		
		//result for lines on level 1
		Assert.assertEquals(86, p2.lineContext.getVariableValues(v).get(0).getValue());
		// The per-line subtotals equal those of the first test, so setting and clearing the flag
		// leaves no trace in the results.
		Assert.assertEquals(134, p3.lineContext.getVariableValues(v).get(0).getValue());
		Assert.assertEquals(28, p4.lineContext.getVariableValues(v).get(0).getValue());
		
		//result for levels between level 1 and level 3
		EvaluationResultSegment p5 = (EvaluationResultSegment)level21Elements.get(0);
		Assert.assertEquals(30, p5.lineContext.getVariableValues(v).get(0).getValue());
		EvaluationResultSegment p6 = (EvaluationResultSegment)level21Elements.get(1);
		Assert.assertEquals(32, p6.lineContext.getVariableValues(v).get(0).getValue());
		Assert.assertEquals(108, p7.lineContext.getVariableValues(v).get(0).getValue());
	}

	/**
	 * cube raises each input value to the third power in prefix, postfix and per-element form. It
	 * keeps one result per value, yields nothing for no input, and accepts only numbers or dates
	 * unless they are converted explicitly.
	 */
	@Test
	public void testCube() {
		String rule = "cube(2)";
		pm.toIndentedStringTest(rule, rule, rule, "[FUNCTION:'cube(', NUMBER:'2', BRACKET_CLOSE:')']");		
		List<IElement> results = pm.rightTest(rule);
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(8, results.get(0).getValue());

		rule = "T2.cube(pdi2).toNumber()";
		pm.toIndentedStringTest(rule, rule, rule, "[NAME:'T2', DOT:'.', FUNCTION:'cube(', NAME:'pdi2', BRACKET_CLOSE:')', DOT:'.', FUNCTION:'toNumber(', BRACKET_CLOSE:')']");		
		results = pm.rightTest(rule);
		Assert.assertEquals(21, results.size());
		// Each pdi2 value is cubed in place: 5 gives 125, 10 gives 1000, and -5 keeps its sign as
		// -125.
		String expected = "[1, 8, 125, 64, 343, 1000, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -125, 0, 0]";
		Assert.assertEquals(expected, results.toString());

		rule = "T2.pdi2.cube()";
		pm.toIndentedStringTest(rule, rule, rule, "[NAME:'T2', DOT:'.', NAME:'pdi2', DOT:'.', FUNCTION:'cube(', BRACKET_CLOSE:')']");		
		results = pm.rightTest(rule);
		Assert.assertEquals(21, results.size());
		Assert.assertEquals(expected, results.toString());

		rule = "cube(T2.pdi2)";
		pm.toIndentedStringTest(rule, rule, rule, "[FUNCTION:'cube(', NAME:'T2', DOT:'.', NAME:'pdi2', BRACKET_CLOSE:')']");		
		results = pm.rightTest(rule);
		Assert.assertEquals(21, results.size());
		Assert.assertEquals(expected, results.toString());
		
		rule = "cube(T2[1].pdi2)";
		// The index filter selects one element, whose pdi2 of 2 gives 8; the two forms that follow
		// reach the same single value by another route.
		pm.toIndentedStringTest(rule, rule, rule, "[FUNCTION:'cube(', NAME:'T2', FILTER_OPEN:'[', NUMBER:'1', FILTER_CLOSE:']', DOT:'.', NAME:'pdi2', BRACKET_CLOSE:')']");		
		results = pm.rightTest(rule);
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(8, results.get(0).getValue());

		rule = "T2[1].cube(pdi2)";
		pm.toIndentedStringTest(rule, rule, rule, "[NAME:'T2', FILTER_OPEN:'[', NUMBER:'1', FILTER_CLOSE:']', DOT:'.', FUNCTION:'cube(', NAME:'pdi2', BRACKET_CLOSE:')']");		
		results = pm.rightTest(rule);
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(8, results.get(0).getValue());

		rule = "T2[1].pdi2.cube()";
		pm.toIndentedStringTest(rule, rule, rule, "[NAME:'T2', FILTER_OPEN:'[', NUMBER:'1', FILTER_CLOSE:']', DOT:'.', NAME:'pdi2', DOT:'.', FUNCTION:'cube(', BRACKET_CLOSE:')']");		
		results = pm.rightTest(rule);
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(8, results.get(0).getValue());

		rule = "cube()";
		pm.toIndentedStringTest(rule, rule, rule, "[FUNCTION:'cube(', BRACKET_CLOSE:')']");		
		results = pm.rightTest(rule);
		// With no argument cube yields an empty list, unlike sum, max and min, which yield 0.
		Assert.assertEquals(0, results.size());

		rule = "cube(true.toNumber())";
		pm.toIndentedStringTest(rule, rule, rule, "[FUNCTION:'cube(', TRUE:'true', DOT:'.', FUNCTION:'toNumber(', BRACKET_CLOSE:')', BRACKET_CLOSE:')']");		
		results = pm.rightTest(rule);
		Assert.assertEquals(1, results.size());
		// true converted by toNumber is 1, and 1 cubed is 1.
		Assert.assertEquals(1, results.get(0).getValue());

		rule = "cube(\"5\".toNumber())";
		pm.toIndentedStringTest(rule, rule, rule, "[FUNCTION:'cube(', TEXT:'\"5\"', DOT:'.', FUNCTION:'toNumber(', BRACKET_CLOSE:')', BRACKET_CLOSE:')']");		
		results = pm.rightTest(rule);
		Assert.assertEquals(1, results.size());
		// The text "5" becomes 5, and 5 cubed is 125.
		Assert.assertEquals(125, results.get(0).getValue());
		
		rule = "cube(true)";
		// Without toNumber, both the boolean and the text are marked DATE_OR_NUMBER_EXPECTED.
		pm.errorStringTest(rule, rule, rule, "[FUNCTION:'cube(', TRUE:'true' {DATE_OR_NUMBER_EXPECTED}, BRACKET_CLOSE:')']");
		rule = "cube(\"5\")";
		pm.errorStringTest(rule, rule, rule, "[FUNCTION:'cube(', TEXT:'\"5\"' {DATE_OR_NUMBER_EXPECTED}, BRACKET_CLOSE:')']");
}

	@Test
	public void testColor() {
	}
	
	/**
	 * date builds a date from year, month and an optional day and accepts leading zeros. The
	 * results are formatted with SimpleDateFormat in the default time zone.
	 */
	@Test
	public void testDate() {
		List<IElement> results = pm.rightTest("date(2012,03,15)");
		Assert.assertEquals("15.03.2012", new SimpleDateFormat("dd.MM.yyyy").format(results.get(0).getValue()));
		results = pm.rightTest("date(2000,03,15)");
		Assert.assertEquals("15.03.2000", new SimpleDateFormat("dd.MM.yyyy").format(results.get(0).getValue()));
		results = pm.rightTest("date(2000,03,32)");
		// Day 32 of March rolls over into the next month and gives 1 April 2000 instead of an
		// error.
		Assert.assertEquals("01.04.2000", new SimpleDateFormat("dd.MM.yyyy").format(results.get(0).getValue()));
		results = pm.rightTest("date(1900,12,30)");
		Assert.assertEquals("30.12.1900", new SimpleDateFormat("dd.MM.yyyy").format(results.get(0).getValue()));
		results = pm.rightTest("date(2012,04)");
		// With only a year and a month, the day becomes 1.
		Assert.assertEquals("01.04.2012", new SimpleDateFormat("dd.MM.yyyy").format(results.get(0).getValue()));
		
		// An unquoted word is read as an element name, so ztre fails with NOT_VALID_ELEMENT_NAME.
		// A boolean argument needs NUMBER_EXPECTED, and the extra bracket is NOT_VALID_TEXT.
		pm.errorValidationTest("date(ztre,03,15)", ValidationError.NOT_VALID_ELEMENT_NAME); 
		pm.errorValidationTest("date(true)", ValidationError.NUMBER_EXPECTED); 
		pm.errorValidationTest("date(45687))", ValidationError.NOT_VALID_TEXT);
	}

	/**
	 * day returns the day of the month of a date. Without an argument it uses the current date,
	 * and a plain number is read as a day count.
	 */
	@Test
	public void testDay() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(1458342000000L); //19.3.2016 00:00 CET
		
		List<IElement> results = pm.rightTest("day()");
		Assert.assertEquals(1, results.size());
		// The expected value comes from the system Calendar at the moment of the assertion, so it
		// is the current day of the month.
		Assert.assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), results.get(0).getValue());

		results = pm.rightTest("day(today())");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), results.get(0).getValue());

		results = pm.rightTest("day(date(2011,01,30))");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(30, results.get(0).getValue());
		
		results = pm.rightTest("day(11953)");
		Assert.assertEquals(1, results.size());
		// 11953 is the day count that toNumber gives for 23.09.2002, so its day of the month is
		// 23.
		Assert.assertEquals(23, results.get(0).getValue());
		
		// A second argument that is text and a lone text argument are both rejected as not a date
		// or number.
		pm.errorValidationTest("day(today(),\"2ndParam\")", ValidationError.DATE_OR_NUMBER_EXPECTED); 
		pm.errorValidationTest("day(\"string\")", ValidationError.DATE_OR_NUMBER_EXPECTED); 
	}

	/**
	 * descending reverses the ascending order for a value column, a multi-key sort of elements,
	 * and a literal list.
	 */
	@Test
	public void testDescending() {
		List<IElement> results = pm.rightTest("descending(T2.pdi2).toNumber()");
		Assert.assertEquals(21, results.size());
		String expected = "[10, 7, 5, 4, 2, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -5]";
		Assert.assertEquals(expected, results.toString());

		results = pm.rightTest("T2.descending(pdi2, pdd2).toString()");
		Assert.assertEquals(21, results.size());
		// pdi2 decides first: T2(5) with 10 leads. Among the pdi2 zeros, pdd2 decides from largest
		// down: T2(12) (481872), T2(10) (612.4), T2(11) (6), T2(9) (0.5). T2(19) with pdd2 -8.3
		// comes before T2(18), whose pdi2 of -5 is the lowest.
		expected = "[T2(5), T2(4), T2(2), T2(3), T2(1), T2(0), T2(12), T2(10), T2(11), T2(9), T2(6), T2(7), T2(8), T2(13), T2(14), T2(15), T2(16), T2(17), T2(20), T2(19), T2(18)]";
		// The element labels print in quotes after toString, so the quotes are stripped before
		// comparing.
		Assert.assertEquals(expected, results.toString().replaceAll("\"", ""));

		results = pm.rightTest("(45,2,16,-7, 0, 89,6).descending().toNumber()");
		Assert.assertEquals(7, results.size());
		expected = "[89, 45, 16, 6, 2, 0, -7]";
		Assert.assertEquals(expected, results.toString());
	}
	
	/**
	 * sort with the "desc" text option orders the literal list from largest down.
	 */
	@Test
	public void testSortDescending() {
		List<IElement> results = pm.rightTest("sort((3, 1, 2), \"desc\")");
		Assert.assertEquals("[3, 2, 1]", results.toString());
	}

	/**
	 * divisible tests each value against a divisor and gives one boolean per value. The divisor
	 * must be a number, and zero is only caught during evaluation.
	 */
	@Test
	public void testDivisible() {
		List<IElement> results = pm.rightTest("divisible(T2[1].pdi2, 2)");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(true, results.get(0).getValue());
		
		results = pm.rightTest("T2.pdi2.divisible(2)");
		Assert.assertEquals(21, results.size());
		// Booleans print through their message keys. 1, 5, 7 and -5 are odd and print falseValue;
		// 2, 4, 10 and every zero print trueValue.
		String expected = "[BooleanElement.falseValue.Text, BooleanElement.trueValue.Text, BooleanElement.falseValue.Text, BooleanElement.trueValue.Text, BooleanElement.falseValue.Text, BooleanElement.trueValue.Text, BooleanElement.trueValue.Text, BooleanElement.trueValue.Text, BooleanElement.trueValue.Text, BooleanElement.trueValue.Text, BooleanElement.trueValue.Text, BooleanElement.trueValue.Text, BooleanElement.trueValue.Text, BooleanElement.trueValue.Text, BooleanElement.trueValue.Text, BooleanElement.trueValue.Text, BooleanElement.trueValue.Text, BooleanElement.trueValue.Text, BooleanElement.falseValue.Text, BooleanElement.trueValue.Text, BooleanElement.trueValue.Text]";
		Assert.assertEquals(expected, results.toString());

		results = pm.rightTest("T2.divisible(pdi2, 2)");
		Assert.assertEquals(21, results.size());
		Assert.assertEquals(expected, results.toString());

		results = pm.rightTest("divisible(T2.pdi2, 2)");
		Assert.assertEquals(21, results.size());
		Assert.assertEquals(expected, results.toString());

		results = pm.rightTest("T2[1].pdi2.divisible(2)");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(true, results.get(0).getValue());

		// The divisor must be a number: text and boolean divisors are marked
		// DATE_OR_NUMBER_EXPECTED.
		pm.errorValidationTest("T2.pdi2[1].divisible(\"2\")", ValidationError.DATE_OR_NUMBER_EXPECTED);
		pm.errorValidationTest("T2.pdi2[1].divisible(true)", ValidationError.DATE_OR_NUMBER_EXPECTED);
		pm.errorValidationTest("divisible(T2.pdi2, \"7\")", ValidationError.DATE_OR_NUMBER_EXPECTED);
		
		// A missing divisor gives NUMBER_EXPECTED in the postfix form but MORE_PARAMETERS_EXPECTED
		// when the value is passed as an argument.
		pm.errorValidationTest("T2.pdi2.divisible()", ValidationError.NUMBER_EXPECTED);
		pm.errorValidationTest("T2.divisible(pdi2)", ValidationError.MORE_PARAMETERS_EXPECTED);
		// A zero divisor passes validation and fails only at evaluation, with the DIV0 message.
		pm.errorEvaluationTest("T2.divisible(pdi2, 0)", "\nERROR in : EvaluationTextes.DIV0.Text");
	}

	/**
	 * empty tells whether a relation or type has no elements. Used inside a filter it keeps the
	 * matching elements, and it accepts only relations plus at most one argument.
	 */
	@Test
	public void testEmpty() {
		List<IElement> results = pm.rightTest("empty(T1)");
		Assert.assertEquals(1, results.size());
		// T1 has elements, so empty(T1) is false.
		Assert.assertEquals(false, results.get(0).getValue());

		results = pm.rightTest("T1[empty(rel13_rm)]");
		Assert.assertEquals(1, results.size());
		// Only te1 has no rel13_rm partner; this is the same T1 element whose sums and maxima come
		// out as 0 in later tests.
		Assert.assertEquals(ElementHelper.te1, results.get(0).getValue());

		results = pm.rightTest("T1[empty(rel12_so)]");
		// No T1 element has a rel12_so partner, so the filter keeps all four.
		Assert.assertEquals(4, results.size());
		Assert.assertEquals(ElementHelper.te1, results.get(0).getValue());

		results = pm.rightTest("T2.pdk2.empty()");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(false, results.get(0).getValue());

		results = pm.rightTest("Dependent.empty()");
		// Called on Dependent, empty yields no result at all rather than true or false.
		Assert.assertEquals(0, results.size());
		
		// empty needs a relation: a plain Integer property such as pdi1 is refused, whether it is
		// chained before the call or passed to it.
		pm.errorValidationTest("T1.pdi1.empty()", ValidationError.RELATION_DEFINITION_EXPECTED); 
		pm.errorValidationTest("T1.empty(pdi1)", ValidationError.RELATION_DEFINITION_EXPECTED); 
		pm.errorValidationTest("T1.empty(rel13_rm, 2)", ValidationError.NOT_ALLOWED_TOO_MANY_PARAMETERS);
	}

	/**
	 * Parsing filter(Cat1) after registering a filter manager with a group under category Cat1
	 * gives a FilterFunction that holds the category.
	 */
	@Test
	public void testParametricFilterFunction() {
		EvaluationContext ctx = ElementHelper.prepareGlobalContext();
		ParametricFiltersManager pMgr = new ParametricFiltersManager();
		// The manager is added to the environment and given the group under Cat1 before the rule
		// is scanned; the checks below run against this setup.
		ctx.validationCtx.env.addComponent(pMgr);
		FilterCategory category1 = new FilterCategory("Cat1");
		NamedFilterGroup group = new NamedFilterGroup();
		group.name = "group1";
		pMgr.filters.getList(category1).add(group);

		RuleChain chain = new Parser(ctx.validationCtx).scanAndParse("filter(Cat1)");
		List<RulePartition> partitions = chain.getPartitionChain();
		// The three partitions are the function with its opening bracket, the category and the
		// closing bracket.
		Assert.assertEquals(3, partitions.size());
		
		RulePartition filterPartition = partitions.get(0);
		Assert.assertEquals(Tokens.FUNCTION, filterPartition.token);
		Assert.assertEquals("filter(", filterPartition.text);
		FilterFunction fkt = (FilterFunction)filterPartition.data; 
		Assert.assertEquals("Cat1", fkt.category.getName());
		
		RulePartition category = partitions.get(1);
		Assert.assertEquals(Tokens.CATEGORY, category.token);
		// The category partition gets the CATEGORY token and carries no error.
		Assert.assertNull(category.error);
		Assert.assertEquals(Tokens.BRACKET_CLOSE, partitions.get(2).token);
	}

	/**
	 * first gives the first element or value of a sequence overall, or the first related element
	 * per element when called on a type with an argument.
	 */
	@Test
	public void testFirst() {
		List<IElement> results = pm.rightTest("first(T2)");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(ElementHelper.tei1, results.get(0).getValue());

		results = pm.rightTest("T2.first()");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(ElementHelper.tei1, results.get(0).getValue());

		results = pm.rightTest("T2.first(pdi2)");
		Assert.assertEquals(21, results.size());
		// Per-element form: each T2 element yields its own pdi2, so there are 21 results, starting
		// with 1.
		Assert.assertEquals(1, results.get(0).getValue());

		results = pm.rightTest("T2.first(pdd2)");
		Assert.assertEquals(21, results.size());
		// The first pdd2 is the Double 0.0, not an Integer, which the boxed comparison tells
		// apart.
		Assert.assertEquals(0.0, results.get(0).getValue());

		results = pm.rightTest("T1.first(rel13_rm)");
		// Per T1 element, first takes the first rel13_rm partner. The T1 element without partners
		// adds nothing, so four T1 elements give three results.
		Assert.assertEquals(3, results.size());
		Assert.assertEquals(ElementHelper.tei3_1, results.get(0).getValue());
		Assert.assertEquals(ElementHelper.tei3_4, results.get(1).getValue());
		Assert.assertEquals(ElementHelper.tei3_8, results.get(2).getValue());

		results = pm.rightTest("T1.first(rel13_rm).pdi3");
		Assert.assertEquals(3, results.size());
		Assert.assertEquals(10, results.get(0).getValue());
		Assert.assertEquals(8, results.get(1).getValue());
		// The three first partners carry pdi3 values 10, 8 and 80.
		Assert.assertEquals(80, results.get(2).getValue());

		results = pm.rightTest("T1.rel13_rm.pdi3.first()");
		Assert.assertEquals(1, results.size());
		// Without a per-element split, first takes the very first value of the whole rel13_rm.pdi3
		// column, which is 10.
		Assert.assertEquals(10, results.get(0).getValue());

		results = pm.rightTest("T1.rel13_rm.first().pdi3");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(10, results.get(0).getValue());

		// first accepts one argument at most.
		pm.errorValidationTest("T1.first(rel13_rm, 2)", ValidationError.NOT_ALLOWED_TOO_MANY_PARAMETERS);
	}

	/**
	 * getMultiple keeps the entries whose pd value occurs more than once: "11111" appears for te1,
	 * te4 and te5, while "22222" and "33333" appear once each.
	 */
	@Test
	public void testGetMultiple() throws InvalidArgumentException, EvaluationException {
		Environment env = EnvHelper.prepareTestEnvironment();
		MetaModelManager mmm = (MetaModelManager)env.getComponent("MetaModelManager");
		MetaModel mm = mmm.getMetaModel();
		TypeDefinition td = new TypeDefinition();
		td.setName("T");
		mm.addType(td);
		PropertyDefinition pd = new PropertyDefinition(td, "pd", mm.getType("String"));
		
		ModelKernelManager mgr = (ModelKernelManager)env.getComponent("KernelManager");
		TypeManager tm1 = mgr.getTypeManager(td);
		TypedElement te1 = tm1.loadElement(1);
		PropertyHandler.setFieldEntry(te1, pd, pd.adaptValue("11111"));
		TypedElement te2 = tm1.loadElement(2);
		PropertyHandler.setFieldEntry(te2, pd, pd.adaptValue("22222"));
		TypedElement te3 = tm1.loadElement(3);
		PropertyHandler.setFieldEntry(te3, pd, pd.adaptValue("33333"));
		TypedElement te4 = tm1.loadElement(4);
		PropertyHandler.setFieldEntry(te4, pd, pd.adaptValue("11111"));
		TypedElement te5 = tm1.loadElement(5);
		PropertyHandler.setFieldEntry(te5, pd, pd.adaptValue("11111"));
		
		VariablesManager vMgr = (VariablesManager)env.getComponent("VariablesManager");
		EvaluationContext ctx = vMgr.globalContext;

		// On the type with pd as argument, the elements themselves come back, in key order.
		IOperand operand = EnvHelper.createValidPath(ctx, "T.getMultiple(pd)");
		List<IElement> results = Evaluator.evaluateElement(null, operand, ctx);
		Assert.assertEquals(3, results.size());
		Assert.assertEquals(te1, results.get(0).getValue());
		Assert.assertEquals(te4, results.get(1).getValue());
		Assert.assertEquals(te5, results.get(2).getValue());

		// In the postfix form the repeated values come back instead of the elements, once per
		// occurrence.
		operand = EnvHelper.createValidPath(ctx, "T.pd.getMultiple()");
		results = Evaluator.evaluateElement(null, operand, ctx);
		Assert.assertEquals(3, results.size());
		Assert.assertEquals("11111", results.get(0).getValue());
		Assert.assertEquals("11111", results.get(1).getValue());
		Assert.assertEquals("11111", results.get(2).getValue());

		operand = EnvHelper.createValidPath(ctx, "getMultiple(T.pd)");
		results = Evaluator.evaluateElement(null, operand, ctx);
		Assert.assertEquals(3, results.size());
		Assert.assertEquals("11111", results.get(0).getValue());
		Assert.assertEquals("11111", results.get(1).getValue());
		Assert.assertEquals("11111", results.get(2).getValue());
	}
	
	/**
	 * groupedBy collapses a column to its distinct values in order of first appearance. It records
	 * each group's members in the evaluation context and the grouping's types in the validation
	 * context.
	 */
	@Test
	public void testGroupedBy() {
		EvaluationContext ctx = ElementHelper.prepareGlobalContext();

		List<IElement> results = pm.rightTest(ctx, null, "T3.pdi3.groupedBy()");
		// T3.pdi3 holds 12 values: 10, 101, 5, 8, 12, 7, 9, 80, 112, 0, 0, 80. The repeated 0 and
		// 80 collapse, leaving 10 groups in first-seen order.
		Assert.assertEquals(10, results.size());
		Assert.assertEquals(Integer.valueOf(10), results.get(0).getValue());
		Assert.assertEquals(Integer.valueOf(101), results.get(1).getValue());
		Assert.assertEquals(Integer.valueOf(5), results.get(2).getValue());
		Assert.assertEquals(Integer.valueOf(8), results.get(3).getValue());
		Assert.assertEquals(Integer.valueOf(12), results.get(4).getValue());
		Assert.assertEquals(Integer.valueOf(7), results.get(5).getValue());
		Assert.assertEquals(Integer.valueOf(9), results.get(6).getValue());
		Assert.assertEquals(Integer.valueOf(80), results.get(7).getValue());
		Assert.assertEquals(Integer.valueOf(112), results.get(8).getValue());
		Assert.assertEquals(Integer.valueOf(0), results.get(9).getValue());
		
		Assert.assertEquals(10, ctx.members.size());
		// A new IntegerElement(80) finds the group for 80, so member lookup goes by value rather
		// than by object identity; that group holds two members.
		Assert.assertEquals(2, ctx.members.get(new IntegerElement(80)).size());
		
		Assert.assertEquals(1, ctx.validationCtx.groupings.size());
		TypeDefinition key = ctx.validationCtx.groupings.keySet().iterator().next();
		// The grouping key is the grouped value type, Integer, and it maps to the type that was
		// grouped, T3. Both print through their label message keys.
		Assert.assertEquals("MetaModel.typeLabel.Text(Integer)", key.toString());
		Assert.assertEquals("MetaModel.typeLabel.Text(T3)", ctx.validationCtx.groupings.get(key).toString());

		// Each form gets a new context, so the member and grouping counts reflect that call alone.
		ctx = ElementHelper.prepareGlobalContext();
		results = pm.rightTest(ctx, null, "groupedBy(T3.pdi3)");
		Assert.assertEquals(10, results.size());
		Assert.assertEquals(Integer.valueOf(10), results.get(0).getValue());
		Assert.assertEquals(Integer.valueOf(101), results.get(1).getValue());
		Assert.assertEquals(Integer.valueOf(5), results.get(2).getValue());
		Assert.assertEquals(Integer.valueOf(8), results.get(3).getValue());
		Assert.assertEquals(Integer.valueOf(12), results.get(4).getValue());
		Assert.assertEquals(Integer.valueOf(7), results.get(5).getValue());
		Assert.assertEquals(Integer.valueOf(9), results.get(6).getValue());
		Assert.assertEquals(Integer.valueOf(80), results.get(7).getValue());
		Assert.assertEquals(Integer.valueOf(112), results.get(8).getValue());
		Assert.assertEquals(Integer.valueOf(0), results.get(9).getValue());
		
		Assert.assertEquals(10, ctx.members.size());
		Assert.assertEquals(2, ctx.members.get(new IntegerElement(80)).size());
		
		Assert.assertEquals(1, ctx.validationCtx.groupings.size());
		key = ctx.validationCtx.groupings.keySet().iterator().next();
		Assert.assertEquals("MetaModel.typeLabel.Text(Integer)", key.toString());
		Assert.assertEquals("MetaModel.typeLabel.Text(T3)", ctx.validationCtx.groupings.get(key).toString());

		ctx = ElementHelper.prepareGlobalContext();
		results = pm.rightTest(ctx, null, "T3.groupedBy(pdi3)");
		Assert.assertEquals(10, results.size());
		Assert.assertEquals(Integer.valueOf(10), results.get(0).getValue());
		Assert.assertEquals(Integer.valueOf(101), results.get(1).getValue());
		Assert.assertEquals(Integer.valueOf(5), results.get(2).getValue());
		Assert.assertEquals(Integer.valueOf(8), results.get(3).getValue());
		Assert.assertEquals(Integer.valueOf(12), results.get(4).getValue());
		Assert.assertEquals(Integer.valueOf(7), results.get(5).getValue());
		Assert.assertEquals(Integer.valueOf(9), results.get(6).getValue());
		Assert.assertEquals(Integer.valueOf(80), results.get(7).getValue());
		Assert.assertEquals(Integer.valueOf(112), results.get(8).getValue());
		Assert.assertEquals(Integer.valueOf(0), results.get(9).getValue());
		
		Assert.assertEquals(10, ctx.members.size());
		Assert.assertEquals(2, ctx.members.get(new IntegerElement(80)).size());
		
		Assert.assertEquals(1, ctx.validationCtx.groupings.size());
		key = ctx.validationCtx.groupings.keySet().iterator().next();
		Assert.assertEquals("MetaModel.typeLabel.Text(Integer)", key.toString());
		Assert.assertEquals("MetaModel.typeLabel.Text(T3)", ctx.validationCtx.groupings.get(key).toString());

		results = pm.rightTest("T2.pds2.groupedBy()");
		Assert.assertEquals(4, results.size());
		// The empty string is one of the four distinct pds2 values and comes first, because it
		// occurs before the three named strings.
		Assert.assertEquals("", results.get(0).getValue());
		Assert.assertEquals("stringS1", results.get(1).getValue());
		Assert.assertEquals("stringS3", results.get(2).getValue());
		Assert.assertEquals("stringS2", results.get(3).getValue());

		String rule = "T2.members()";
		// members is flagged NO_GROUPING_FOR_TYPE here because no grouping for T2 is recorded in
		// the context that this check uses.
		pm.errorStringTest(rule, rule, rule, 
				"[NAME:'T2', DOT:'.', FUNCTION:'members(' {ValidationError.NO_GROUPING_FOR_TYPE.Text([null])}, BRACKET_CLOSE:')']");
	}

	/**
	 * has is the opposite of empty: it is true when a type or relation has elements, and in a
	 * filter it keeps the elements that have partners.
	 */
	@Test
	public void testHas() {
		List<IElement> results = pm.rightTest("has(T1)");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(true, results.get(0).getValue());

		results = pm.rightTest("T1[has(rel13_rm)]");
		// Three of the four T1 elements have rel13_rm partners; the fourth is te1, the one that
		// empty selected.
		Assert.assertEquals(3, results.size());
		Assert.assertEquals(ElementHelper.tes1_1, results.get(0).getValue());
		Assert.assertEquals(ElementHelper.tes1_2, results.get(1).getValue());
		Assert.assertEquals(ElementHelper.tes1_3, results.get(2).getValue());

		results = pm.rightTest("T1[has(rel12_so)]");
		Assert.assertEquals(0, results.size());

		results = pm.rightTest("has(T2.pdk2)");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(true, results.get(0).getValue());

		results = pm.rightTest("T2.has(pdk2)");
		Assert.assertEquals(21, results.size());
		Assert.assertEquals(false, results.get(0).getValue());
		// Per element, only some T2 elements have a pdk2 partner. Position 15 does, and T2(15) is
		// the head of the pdk2 chain seen in testLevel.
		Assert.assertEquals(true, results.get(15).getValue());

		results = pm.rightTest("T2.pdk2.has()");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(true, results.get(0).getValue());

		// As with empty, Dependent yields no result rather than a boolean.
		results = pm.rightTest("Dependent.has()");
		Assert.assertEquals(0, results.size());

		pm.errorValidationTest("T1.pdi1.has()", ValidationError.RELATION_DEFINITION_EXPECTED);
		pm.errorValidationTest("T1.has(pdi1)", ValidationError.RELATION_DEFINITION_EXPECTED);
		pm.errorValidationTest("T1.has(rel13_rm, 2)", ValidationError.NOT_ALLOWED_TOO_MANY_PARAMETERS);
	}

	/**
	 * if returns a then-value or an else-value based on a condition, and without an else it
	 * returns nothing when the condition fails. Missing operands are reported in a fixed order.
	 */
	@Test
	public void testIf() {
		List<IElement> results = pm.rightTest("T2.if(pdi2<3,4,10)");
		Assert.assertEquals(1, results.size());
		// Called on T2, if yields one result, not one per element as map does.
		Assert.assertEquals(Integer.valueOf(4), results.get(0).getValue());
		results = pm.rightTest("T2.if(pdi2<3,4)");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(Integer.valueOf(4), results.get(0).getValue());
		results = pm.rightTest("T2.if(false,4)");
		// A false condition with no else-value yields an empty list.
		Assert.assertEquals(0, results.size());
		results = pm.rightTest("T2.if(true,\"klappt\",5.56)");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals("klappt", results.get(0).getValue());
		results = pm.rightTest("T2.if(false,\"klappt\",5.56)");
		Assert.assertEquals(1, results.size());
		// The then-value and else-value may differ in type: text on one side and a Double on the
		// other.
		Assert.assertEquals(Double.valueOf(5.56), results.get(0).getValue());
		results = pm.rightTest("T2.if(true,date(2012,03,15),false)");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals("15.03.2012", new SimpleDateFormat("dd.MM.yyyy").format(results.get(0).getValue()));
		results = pm.rightTest("if(T2.pdi2<3)");
		// With only a condition and neither branch, nothing comes back.
		Assert.assertEquals(0, results.size());

		// An empty condition is NOT_VALID_OPERATOR, and an empty else-value is OPERAND_EXPECTED.
		pm.errorValidationTest("if(,4,10)", ValidationError.NOT_VALID_OPERATOR);
		pm.errorValidationTest("T2.if(,4,10)", ValidationError.NOT_VALID_OPERATOR);
		
		pm.errorValidationTest("if(T2.pdi2<3,4,)", ValidationError.OPERAND_EXPECTED);
		pm.errorValidationTest("T2.if(pdi2<3,4,)", ValidationError.OPERAND_EXPECTED);
		// An empty then-value produces two errors, in this order: OPERAND_EXPECTED, then
		// NOT_VALID_OPERATOR.
		pm.errorValidationTest("T2.if(pdi2<3,,10)", ValidationError.OPERAND_EXPECTED, ValidationError.NOT_VALID_OPERATOR);
		// "<3" with no left operand is both an invalid operator and a type mismatch.
		pm.errorValidationTest("T2.pdi2.if(<3)", ValidationError.NOT_VALID_OPERATOR, ValidationError.OPERAND_TYPES_DONT_MATCH);
	}

	/**
	 * last mirrors first, taking the final element or value overall or the final related element
	 * per element.
	 */
	@Test
	public void testLast() {
		List<IElement> results = pm.rightTest("last(T2)");
		// The last of the 21 T2 elements is tech3, which testThis also finds at position 20.
		Assert.assertEquals(ElementHelper.tech3, results.get(0).getValue());
		results = pm.rightTest("T1.last()");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(ElementHelper.tes1_3, results.get(0).getValue());
		results = pm.rightTest("T1.rel13_rm.pdi3.last()");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(80, results.get(0).getValue());
		results = pm.rightTest("T1.rel13_rm.last()");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(ElementHelper.tei3_10, results.get(0).getValue());
		results = pm.rightTest("T1.last(rel13_rm)");
		// Per T1 element, last takes the final partner. The groups of pdi3 values are (10, 101,
		// 5), (8, 12, 7, 9) and (80, 112, 0, 0, 80), so the results carry 5, 9 and 80.
		Assert.assertEquals(3, results.size());
		Assert.assertEquals(ElementHelper.tei3_3, results.get(0).getValue());
		Assert.assertEquals(ElementHelper.tei3_7, results.get(1).getValue());
		Assert.assertEquals(ElementHelper.tei3_10, results.get(2).getValue());
		results = pm.rightTest("T1.last(rel13_rm).pdi3");
		Assert.assertEquals(3, results.size());
		Assert.assertEquals(5, results.get(0).getValue());
		Assert.assertEquals(9, results.get(1).getValue());
		Assert.assertEquals(80, results.get(2).getValue());
		results = pm.rightTest("T1.rel13_rm.last().pdi3");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(80, results.get(0).getValue());
		
		// last accepts one argument at most.
		pm.errorValidationTest("T1.last(rel13_rm, 2)", ValidationError.NOT_ALLOWED_TOO_MANY_PARAMETERS);
}

	/**
	 * Builds a chain of line contexts for a two-step pdk2 path and checks the level that level()
	 * reports from the deepest segment.
	 */
	@Test
	public void testLevel() {
		EvaluationContext ctx = ElementHelper.prepareGlobalContext();
		List<IElement> results = pm.rightTest(ctx, null, "T2.pdk2.pdk2");
		Assert.assertEquals(1, results.size());

		EvaluationResultSegment element = (EvaluationResultSegment)results.get(0);
		// The segment's toString shows the full chain: T2(15), then T2(17), then T2(20), with the
		// result being T2(20).
		Assert.assertEquals("T2(20): {T2.pdk2.pdk2:T2(15)} <- {pdk2.pdk2:T2(17)} <- {pdk2:T2(20)}", element.toString());

		// Three nested contexts are attached from the top down, to the grandparent, the parent and
		// the segment itself, so each line's context is a child of the one above it.
		EvaluationContext lCtx = new EvaluationContext(ctx, ctx.validationCtx);
		element.getParent().getParent().lineContext = lCtx;
		lCtx = new EvaluationContext(lCtx, lCtx.validationCtx);
		element.getParent().lineContext = lCtx;
		lCtx = new EvaluationContext(lCtx, lCtx.validationCtx);
		element.lineContext = lCtx;
		
		results = pm.rightTest(ctx, element, "T2.level()");
		Assert.assertEquals(1, results.size());
		// From the segment at the bottom of the chain, T2.level() reports 2.
		Assert.assertEquals(2, results.get(0).getValue());

		results = pm.rightTest(ctx, element, "T2.pdi2.level()");
		Assert.assertEquals(1, results.size());
		// With .pdi2 added to the path, level() reports 3, one more than for T2 alone.
		Assert.assertEquals(3, results.get(0).getValue());
		
		// level takes no parameters.
		pm.errorValidationTest("T2.level(2)", ValidationError.NOT_ALLOWED_PARAMETERS);
	}

	/**
	 * map evaluates a choice per element, unlike if, and drops elements with no matching branch.
	 */
	@Test
	public void testMap() {
		String rule = "T2.map(pdi2 < 3, 4, 10)";
		pm.toIndentedStringTest(rule, rule, rule, "[NAME:'T2', DOT:'.', FUNCTION:'map(', NAME:'pdi2', WS:' ', LT:'<', WS:' ', NUMBER:'3', COMMA:',', WS:' ', NUMBER:'4', COMMA:',', WS:' ', NUMBER:'10', BRACKET_CLOSE:')']");		
		List<IElement> results = pm.rightTest(rule);
		Assert.assertEquals(21, results.size());
		// pdi2 below 3 gives 4, otherwise 10. So 1 and 2 give 4; 5, 4, 7 and 10 give 10; every
		// zero and -5 give 4.
		Assert.assertEquals("[4, 4, 10, 10, 10, 10, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4]", results.toString());

		// The same rule is checked again, but the repeated evaluation's results are not asserted.
		rule = "T2.map(pdi2 < 3, 4, 10)";
		pm.toIndentedStringTest(rule, rule, rule, "[NAME:'T2', DOT:'.', FUNCTION:'map(', NAME:'pdi2', WS:' ', LT:'<', WS:' ', NUMBER:'3', COMMA:',', WS:' ', NUMBER:'4', COMMA:',', WS:' ', NUMBER:'10', BRACKET_CLOSE:')']");		
		results = pm.rightTest(rule);
		
		results = pm.rightTest("T2.map(pdi2 < 3, 4)");
		// With no else-value, the four elements with pdi2 of 3 or more are dropped, leaving 21 - 4
		// = 17 results.
		Assert.assertEquals(17, results.size());
		Assert.assertEquals("[4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4]", results.toString());

		results = pm.rightTest("T2.map(pdi2 < 3, pds2, pdb2)");
		Assert.assertEquals(21, results.size());
		Assert.assertEquals("", results.get(0).getValue());
		// The branches can be properties: element 0 yields its empty pds2, and element 2 (pdi2 5)
		// yields its boolean pdb2, which is false.
		Assert.assertEquals(false, results.get(2).getValue());

		results = pm.rightTest("T2.map(pdi2<3,\"klappt\",5.56)");
		Assert.assertEquals(21, results.size());
		Assert.assertEquals("klappt", results.get(0).getValue());
		Assert.assertEquals(Double.valueOf(5.56), results.get(2).getValue());

		results = pm.rightTest("T2.map(pdi2<3,date(2012,03,15),false)");
		Assert.assertEquals(21, results.size());
		Assert.assertEquals("15.03.2012", new SimpleDateFormat("dd.MM.yyyy").format(results.get(0).getValue()));
		Assert.assertEquals(false, results.get(2).getValue());

		results = pm.rightTest("T2.map(pds2=\"\",pdi2,pds2).toString()");
		Assert.assertEquals(21, results.size());
		// pds2 is empty everywhere except positions 6 to 8, so those three show their text and
		// every other position shows its pdi2 as text.
		String expected = "[\"1\", \"2\", \"5\", \"4\", \"7\", \"10\", \"stringS1\", \"stringS3\", \"stringS2\", \"0\", \"0\", \"0\", \"0\", \"0\", \"0\", \"0\", \"0\", \"0\", \"-5\", \"0\", \"0\"]";
		Assert.assertEquals(expected, results.toString());

		results = pm.rightTest("map(T2.pdi2<3)");
		// map with only a condition yields nothing, just like if.
		Assert.assertEquals(0, results.size());

		// map reports missing operands the same way as if.
		pm.errorValidationTest("map(,4,10)", ValidationError.NOT_VALID_OPERATOR);
		pm.errorValidationTest("T2.map(,4,10)", ValidationError.NOT_VALID_OPERATOR);
		
		pm.errorValidationTest("map(T2.pdi2<3,4,)", ValidationError.OPERAND_EXPECTED);
		pm.errorValidationTest("T2.map(pdi2<3,4,)", ValidationError.OPERAND_EXPECTED);
		pm.errorValidationTest("T2.map(pdi2<3,,10)", ValidationError.OPERAND_EXPECTED, ValidationError.NOT_VALID_OPERATOR);
		pm.errorValidationTest("T2.pdi2.map(<3)", ValidationError.NOT_VALID_OPERATOR, ValidationError.OPERAND_TYPES_DONT_MATCH);
	}

	/**
	 * Builds a Unit to Project relation and checks that grouping units by project records the
	 * units as members of each project, types the result as Project, and lets first walk back
	 * through the reverse relation.
	 */
	@Test
	public void testMembers() throws Exception {

		EvaluationContext ctx = ElementHelper.prepareGlobalContext();
		MetaModelManager mmm = (MetaModelManager)ctx.validationCtx.env.getComponent("MetaModelManager");
		MetaModel mm = mmm.getMetaModel();
		TypeDefinition td1 = new TypeDefinition();
		td1.setName("Unit");
		mm.addType(td1);
		TypeDefinition td2 = new TypeDefinition();
		td2.setName("Project");
		mm.addType(td2);
		// project on Unit and unit on Project are reverses, and only unit is to-many, so a project
		// holds several units.
		PropertyDefinition pdh = new PropertyDefinition(td1, "project", td2);
		PropertyDefinition pdr = new PropertyDefinition(td2, "unit", td1);
		pdh.reverse = pdr;
		pdr.reverse = pdh;
		pdr.setToMany(true);
		
		ModelKernelManager mgr = (ModelKernelManager)ctx.validationCtx.env.getComponent("KernelManager");
		TypeManager tm1 = mgr.getTypeManager(td1);
		TypedElement te11 = tm1.loadElement(1);
		TypedElement te12 = tm1.loadElement(2);
		TypedElement te13 = tm1.loadElement(3);
		TypedElement te14 = tm1.loadElement(4);
		TypeManager tm2 = mgr.getTypeManager(td2);
		TypedElement te21 = tm2.loadElement(1);
		TypedElement te22 = tm2.loadElement(2);
		
		// Setting the field on each unit is the only linking done; te21 gets te11 and te12, and
		// te22 gets te13 and te14.
		PropertyHandler.setFieldEntry(te11, pdh, te21);
		PropertyHandler.setFieldEntry(te12, pdh, te21);
		PropertyHandler.setFieldEntry(te13, pdh, te22);
		PropertyHandler.setFieldEntry(te14, pdh, te22);
		
		String rule = "Unit.groupedBy(project)";
		List<IElement> results = pm.rightTest(ctx, null, rule);
		Assert.assertEquals(2, results.size());
		Assert.assertEquals(te21, results.get(0).getValue());
		Assert.assertEquals(te22, results.get(1).getValue());

		// One member list per project, with the units in the order they were linked.
		Assert.assertEquals(2, ctx.members.size());
		Assert.assertEquals(2, ctx.members.get(te21).size());
		Assert.assertEquals(te11, ctx.members.get(te21).get(0).getValue());
		Assert.assertEquals(te12, ctx.members.get(te21).get(1).getValue());
		Assert.assertEquals(2, ctx.members.get(te22).size());
		Assert.assertEquals(te13, ctx.members.get(te22).get(0).getValue());
		Assert.assertEquals(te14, ctx.members.get(te22).get(1).getValue());

		Assert.assertEquals(1, ctx.validationCtx.groupings.size());
		TypeDefinition key = ctx.validationCtx.groupings.keySet().iterator().next();
		Assert.assertEquals("MetaModel.typeLabel.Text(Project)", key.toString());
		Assert.assertEquals("MetaModel.typeLabel.Text(Unit)", ctx.validationCtx.groupings.get(key).toString());

		IOperand operand = EnvHelper.createValidPath(ctx, rule);
		// The grouped operand's resulting type is the grouping type, Project, not the grouped type
		// Unit.
		Assert.assertEquals(td2, operand.getResultingType());
		
		results = pm.rightTest(ctx, null, "Unit.groupedBy(project).first(unit)");
		Assert.assertEquals(2, results.size());
		// For each project, first over unit yields its first unit: te11 and te13.
		Assert.assertEquals(te11, results.get(0).getValue());
		Assert.assertEquals(te13, results.get(1).getValue());
	}

	/**
	 * max yields the largest value overall or per element. Literal arguments join the pool, and an
	 * empty input gives 0.
	 */
	@Test
	public void testMax() {
		List<IElement> results = pm.rightTest("max(T2.pdi2)");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(10, results.get(0).getValue());

		results = pm.rightTest("T2.max(pdi2)");
		Assert.assertEquals(21, results.size());
		String expected = "[1, 2, 5, 4, 7, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -5, 0, 0]";
		// Per element, each T2 element has one pdi2 value, so max returns the column unchanged.
		Assert.assertEquals(expected, results.toString());

		results = pm.rightTest("T2.pdi2.max()");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(10, results.get(0).getValue());

		results = pm.rightTest("max(10,25,2,35,4,7)");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(35, results.get(0).getValue());

		results = pm.rightTest("T1.rel13_rm.pdi3.max()");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(112, results.get(0).getValue());

		results = pm.rightTest("max(T1.rel13_rm.pdi3)");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(112, results.get(0).getValue());

		results = pm.rightTest("T1.rel13_rm.max(pdi3)");
		Assert.assertEquals(12, results.size());
		// rel13_rm reaches all 12 T3 elements, and per element each has one pdi3, so the list is
		// that column.
		expected = "[10, 101, 5, 8, 12, 7, 9, 80, 112, 0, 0, 80]";
		Assert.assertEquals(expected, results.toString());
		
		results = pm.rightTest("max(T1.rel13_rm.pdi3,3)");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(112, results.get(0).getValue());

		results = pm.rightTest("max(T1.rel13_rm.pdi3,305)");
		Assert.assertEquals(1, results.size());
		// The literal 305 joins the pool and beats the column maximum of 112.
		Assert.assertEquals(305, results.get(0).getValue());

		results = pm.rightTest("T1.max(rel13_rm.pdd3)");
		Assert.assertEquals(4, results.size());
		expected = "[0, 0, 0, 13.23]";
		// Per T1 element over pdd3: the only nonzero pdd3 values, 8.5 and 13.23, both belong to
		// the last T1 element, so it gets 13.23.
		Assert.assertEquals(expected, results.toString());

		results = pm.rightTest("T1.max(rel13_rm.pdi3)");
		Assert.assertEquals(4, results.size());
		expected = "[0, 101, 12, 112]";
		// Per T1 element over the pdi3 groups: the element without partners gives 0, then 101, 12
		// and 112.
		Assert.assertEquals(expected, results.toString());

		//an empty result gives 0
		results = pm.rightTest("max()");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(Integer.valueOf(0), results.get(0).getValue());
		
		// max needs dates or numbers: a type, a text column and a boolean are rejected.
		pm.errorValidationTest("max(T2)", ValidationError.DATE_OR_NUMBER_EXPECTED); 
		pm.errorValidationTest("max(T2.pds2)", ValidationError.DATE_OR_NUMBER_EXPECTED); 
		pm.errorValidationTest("max(true)", ValidationError.DATE_OR_NUMBER_EXPECTED); 
	}

	/**
	 * min mirrors max, with empty groups and empty input giving 0.
	 */
	@Test
	public void testMin() {
		List<IElement> results = pm.rightTest("min(T2.pdi2)");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(-5, results.get(0).getValue());

		results = pm.rightTest("min(T2.pdd2)");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(Double.valueOf(-8.3), results.get(0).getValue());

		results = pm.rightTest("T2.pdd2.min()");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(Double.valueOf(-8.3), results.get(0).getValue());

		results = pm.rightTest("T2.min(pdd2)");
		Assert.assertEquals(21, results.size());
		String expected = "[0, 0, 0, 0, 0, 0, 0, 0, 0, 0.5, 612.4, 6, 481872, 0, 0, 0, 0, 0, 0, -8.3, 0]";
		Assert.assertEquals(expected, results.toString());

		results = pm.rightTest("T2.min(pdi2, pdd2)");
		Assert.assertEquals(21, results.size());
		// Per T2 element over pdi2 and pdd2, each takes the smaller of its two values: element 18
		// gives -5, element 19 gives -8.3, and element 9 gives min(0, 0.5) = 0.
		expected = "[0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -5, -8.3, 0]";
		Assert.assertEquals(expected, results.toString());

		results = pm.rightTest("min(10,25,2,35,4,7)");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(2, results.get(0).getValue());

		results = pm.rightTest("T1.rel13_rm.pdi3.min()");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(0, results.get(0).getValue());

		results = pm.rightTest("min(T1.rel13_rm.pdi3)");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(0, results.get(0).getValue());

		results = pm.rightTest("T1.rel13_rm.min(pdi3)");
		Assert.assertEquals(12, results.size());
		expected = "[10, 101, 5, 8, 12, 7, 9, 80, 112, 0, 0, 80]";
		Assert.assertEquals(expected, results.toString());
		
		results = pm.rightTest("min(T1.rel13_rm.pdi3,3)");
		Assert.assertEquals(1, results.size());
		// The column already contains 0, so the extra 3 leaves the minimum at 0.
		Assert.assertEquals(0, results.get(0).getValue());

		results = pm.rightTest("T1.min(rel13_rm.pdd3)");
		Assert.assertEquals(4, results.size());
		expected = "[0, 0, 0, 0]";
		Assert.assertEquals(expected, results.toString());

		results = pm.rightTest("T1.min(rel13_rm.pdi3)");
		Assert.assertEquals(4, results.size());
		// Per T1 group over pdi3: the empty group gives 0, (10, 101, 5) gives 5, (8, 12, 7, 9)
		// gives 7, and the last group contains a real 0.
		expected = "[0, 5, 7, 0]";
		Assert.assertEquals(expected, results.toString());

		//an empty result gives 0
		results = pm.rightTest("min()");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(Integer.valueOf(0), results.get(0).getValue());
		
		// min rejects the same non-numeric arguments as max.
		pm.errorValidationTest("min(T2)", ValidationError.DATE_OR_NUMBER_EXPECTED); 
		pm.errorValidationTest("min(T2.pds2)", ValidationError.DATE_OR_NUMBER_EXPECTED); 
		pm.errorValidationTest("min(true)", ValidationError.DATE_OR_NUMBER_EXPECTED); 
		}

	/**
	 * mod gives the remainder of each value by a divisor, keeping the dividend's sign. A
	 * fractional divisor acts as 3 in the case shown, and a zero divisor fails only at evaluation.
	 */
	@Test
	public void testMod() {
		List<IElement> results = pm.rightTest("T2.mod(pdi2, 2)");
		Assert.assertEquals(21, results.size());
		// The remainder takes the sign of the dividend: -5 mod 2 is -1, not 1.
		String expected = "[1, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 0]";
		Assert.assertEquals(expected, results.toString());

		results = pm.rightTest("T2.pdi2.mod(2)");
		Assert.assertEquals(21, results.size());
		Assert.assertEquals(expected, results.toString());

		results = pm.rightTest("mod(T2.pdi2, 3)");
		Assert.assertEquals(21, results.size());
		// Mod 3 gives 1 % 3 = 1, 2 % 3 = 2, 5 % 3 = 2, 4 % 3 = 1, 7 % 3 = 1, 10 % 3 = 1 and -5 % 3
		// = -2.
		expected = "[1, 2, 2, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -2, 0, 0]";
		Assert.assertEquals(expected, results.toString());

		results = pm.rightTest("T2.mod(pdi2, 2.8)");
		Assert.assertEquals(21, results.size());
		// A divisor of 2.8 gives exactly the mod-3 list, so the fractional divisor behaves as 3
		// here.
		Assert.assertEquals(expected, results.toString());

		results = pm.rightTest("mod(15+2, 2)");
		Assert.assertEquals(1, results.size());
		// The sum is computed first: 17 mod 2 = 1.
		Assert.assertEquals(1, results.get(0).getValue());
		
		results = pm.rightTest("T1.rel13_rm.mod(pdi3, 5)");
		Assert.assertEquals(12, results.size());
		// The pdi3 column 10, 101, 5, 8, 12, 7, 9, 80, 112, 0, 0, 80 taken mod 5 gives 0, 1, 0, 3,
		// 2, 2, 4, 0, 2, 0, 0, 0.
		expected = "[0, 1, 0, 3, 2, 2, 4, 0, 2, 0, 0, 0]";
		Assert.assertEquals(expected, results.toString());

		pm.errorValidationTest("mod(T2.pdi2, \"7\")", ValidationError.DATE_OR_NUMBER_EXPECTED); 
		
		// A missing divisor is reported the same way as for divisible, and a zero divisor is again
		// a DIV0 evaluation error.
		pm.errorValidationTest("T2.pdi2.mod()", ValidationError.NUMBER_EXPECTED); 
		pm.errorValidationTest("T2.mod(pdi2)", ValidationError.MORE_PARAMETERS_EXPECTED); 
		pm.errorEvaluationTest("T2.mod(pdi2, 0)", "\nERROR in : EvaluationTextes.DIV0.Text");
	}

	/**
	 * month returns the month number counted from 1, for the current date, a date or a day count.
	 */
	@Test
	public void testMonth() {

		List<IElement> results = pm.rightTest("month()");
		Assert.assertEquals(1, results.size());
		// Calendar.MONTH starts at 0 for January, so adding 1 gives the numbering that month
		// returns.
		Assert.assertEquals(Calendar.getInstance().get(Calendar.MONTH)+1, results.get(0).getValue());

		results = pm.rightTest("month(today())");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(Calendar.getInstance().get(Calendar.MONTH)+1, results.get(0).getValue());

		results = pm.rightTest("month(date(2011,01,30))");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(1, results.get(0).getValue());
		
		results = pm.rightTest("month(11953)");
		Assert.assertEquals(1, results.size());
		// Day count 11953 is 23.09.2002, so its month is 9.
		Assert.assertEquals(9, results.get(0).getValue());
		
		pm.errorValidationTest("month(today(),\"2ndParam\")", ValidationError.DATE_OR_NUMBER_EXPECTED); 
		pm.errorValidationTest("month(\"string\")", ValidationError.DATE_OR_NUMBER_EXPECTED); 
	}

	/**
	 * not negates booleans. Over several values it is true only when every value is false, and on
	 * T2 it yields one result.
	 */
	@Test
	public void testNot() {
		List<IElement> results = pm.rightTest("T2.not(pdi2>4)");
		Assert.assertEquals(1, results.size());
		// At least one pdi2 exceeds 4, and negating that yields one false.
		Assert.assertEquals(false, results.get(0).getValue());

		results = pm.rightTest("T2.not(pdb2)");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(false, results.get(0).getValue());
		results = pm.rightTest("T2.pdb2.not()");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(false, results.get(0).getValue());
		results = pm.rightTest("T2.pdb2.not(true)");
		Assert.assertEquals(1, results.size());
		// The argument true is negated to false, regardless of the pdb2 column in front of it.
		Assert.assertEquals(false, results.get(0).getValue());
		results = pm.rightTest("not(T2.pdb2)");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(false, results.get(0).getValue());
		results = pm.rightTest("T2.pdb2.not(false)");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(true, results.get(0).getValue());
		results = pm.rightTest("T2.not(7)");
		Assert.assertEquals(1, results.size());
		// A number argument also gives false.
		Assert.assertEquals(false, results.get(0).getValue());
		
		results = pm.rightTest("not(true, true, true)");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(false, results.get(0).getValue());

		results = pm.rightTest("not(true, true, false)");
		Assert.assertEquals(1, results.size());
		// One false among the trues still yields false; only all-false inputs give true.
		Assert.assertEquals(false, results.get(0).getValue());

		results = pm.rightTest("not(false, false, false)");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(true, results.get(0).getValue());

		results = pm.rightTest("(false, false, false).not()");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(true, results.get(0).getValue());
	}

	@Test
	public void testParent() {
	}

	/**
	 * pattern matches a regular expression against text and builds the result from capture groups
	 * and literal separators, in the order the arguments list them.
	 */
	@Test
	public void testPattern() {
		// The regex skips six characters and captures the seventh. Each T1 pds1 yields one result,
		// the digit after a six-letter prefix.
		List<? extends IElement> results = pm.rightTest("T1.pattern(pds1, \".{6}(.)\", 1)");
		Assert.assertEquals(4, results.size());
		Assert.assertEquals("2", results.get(0).getValue());
		Assert.assertEquals("3", results.get(1).getValue());
		Assert.assertEquals("4", results.get(2).getValue());
		Assert.assertEquals("5", results.get(3).getValue());

		// Arguments after the regex are joined in order: group 2 (the digit), the literal " ",
		// then group 1 (the first six characters), giving for example "2 string".
		results = pm.rightTest("T1.pattern(pds1, \"(.{6})(.)\", 2, \" \", 1)");
		Assert.assertEquals(4, results.size());
		Assert.assertEquals("2 string", results.get(0).getValue());
		Assert.assertEquals("3 string", results.get(1).getValue());
		Assert.assertEquals("4 string", results.get(2).getValue());
		Assert.assertEquals("5 string", results.get(3).getValue());

		// a group that takes no part in the match adds nothing
		results = pm.rightTest("pattern(\"ab\", \"(a)(x)?b\", 1, 2)");
		Assert.assertEquals("a", results.get(0).getValue());
	}

	/**
	 * pk returns each element's key. It is called on a type, a relation path or as a prefix
	 * function, and needs some path to read from.
	 */
	@Test
	public void testPk() {
		List<IElement> results = pm.rightTest("T2.pk()");
		Assert.assertEquals(21, results.size());
		// The first T2 element has key 0, consistent with the labels T2(0) to T2(20).
		Assert.assertEquals(0, results.get(0).getValue());
		results = pm.rightTest("pk(T2)");
		Assert.assertEquals(21, results.size());
		Assert.assertEquals(0, results.get(0).getValue());
		results = pm.rightTest("T1.rel13_rm.pk()");
		Assert.assertEquals(12, results.size());
		Assert.assertEquals(5, results.get(5).getValue());
		results = pm.rightTest("T2.pdk2.pk()");
		Assert.assertEquals(3, results.size());
		// The three pdk2 partners have keys 16 and 17 among them, the T2 elements in the chain
		// seen in testLevel.
		Assert.assertEquals(16, results.get(0).getValue());
		Assert.assertEquals(17, results.get(1).getValue());
		
		// With no path at all, pk is refused as NOT_ALLOWED_FUNCTION.
		pm.errorValidationTest("pk()", ValidationError.NOT_ALLOWED_FUNCTION); 
	}

	/**
	 * random yields one value, bounded by an optional limit, and takes at most one parameter.
	 */
	@Test
	public void testRandom() {
		List<IElement> results = pm.rightTest("random()");
		Assert.assertEquals(1, results.size());
		
		results = pm.rightTest("random(100)");
		Assert.assertEquals(1, results.size());
		// With a limit of 100, the result's integer part is below 100.
		Assert.assertTrue(results.get(0).getNumberValue().intValue() < 100);

		pm.errorValidationTest("random(10, 20)", ValidationError.NOT_ALLOWED_TOO_MANY_PARAMETERS); 
	}

	/**
	 * round to a digit count returns Doubles. Without a digit count it returns integers rounded
	 * half up, and a per-element digit count fails at evaluation.
	 */
	@Test
	public void testRound() {
		List<IElement> results = pm.rightTest("T2.round(pdd2, 3)");
		Assert.assertEquals(21, results.size());
		// With three digits the values print as Doubles, so zeros print as 0.0 and 6 as 6.0.
		String expected = "[0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.5, 612.4, 6.0, 481872.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, -8.3, 0.0]";
		Assert.assertEquals(expected, results.toString());

		results = pm.rightTest("round(20/3,3)");
		Assert.assertEquals(1, results.size());
		// 20/3 is divided in floating point, not as integers, and rounding 6.6666... to three
		// digits gives 6.667.
		Assert.assertEquals(Double.valueOf(6.667), results.get(0).getValue());

		results = pm.rightTest("round(-20/3,3)");
		Assert.assertEquals(1, results.size());
		// Negative values round symmetrically: -6.6666... gives -6.667.
		Assert.assertEquals(Double.valueOf(-6.667), results.get(0).getValue());

		results = pm.rightTest("T2.round(pdd2,1)");
		Assert.assertEquals(21, results.size());
		expected = "[0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.5, 612.4, 6.0, 481872.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, -8.3, 0.0]";
		Assert.assertEquals(expected, results.toString());

		results = pm.rightTest("T2.pdd2.round(1)");
		Assert.assertEquals(21, results.size());
		expected = "[0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.5, 612.4, 6.0, 481872.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, -8.3, 0.0]";
		Assert.assertEquals(expected, results.toString());

		results = pm.rightTest("T2.pdd2.round()");
		Assert.assertEquals(21, results.size());
		// Without digits, 0.5 rounds up to 1, 612.4 to 612 and -8.3 to -8, printed as integers.
		expected = "[0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 612, 6, 481872, 0, 0, 0, 0, 0, 0, -8, 0]";
		Assert.assertEquals(expected, results.toString());

		results = pm.rightTest("T2.round(pdd2)");
		Assert.assertEquals(21, results.size());
		expected = "[0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 612, 6, 481872, 0, 0, 0, 0, 0, 0, -8, 0]";
		Assert.assertEquals(expected, results.toString());
		
		// T3 has no pds2, so the name is invalid before any rounding is checked.
		pm.errorValidationTest("T3.round(pds2,3)", ValidationError.NOT_VALID_ELEMENT_NAME); 
		pm.errorValidationTest("T2.pdd2.round(3, 1)", ValidationError.NOT_ALLOWED_TOO_MANY_PARAMETERS); 

		pm.errorValidationTest("T3.round(pdi3, 3, 1)", ValidationError.NOT_ALLOWED_TOO_MANY_PARAMETERS); 
		// A digit count taken from pdi2, which has a value per element, passes validation but
		// fails at evaluation with UniqueNumberExpected.
		pm.errorEvaluationTest("T2.round(pdd2, pdi2)", "\nERROR in : EvaluationTextes.UniqueNumberExpected.Text");
}

	/**
	 * single gives the distinct values of a column in first-seen order, matching groupedBy but
	 * without recording members, and allows one argument at most.
	 */
	@Test
	public void testSingle() {
		List<IElement> results = pm.rightTest("T3.pdi3.single()");
		Assert.assertEquals(10, results.size());
		// The 12 pdi3 values lose their repeated 0 and 80, leaving 10 distinct values.
		Assert.assertEquals(10, results.get(0).getValue());
		Assert.assertEquals(101, results.get(1).getValue());
		Assert.assertEquals(5, results.get(2).getValue());
		Assert.assertEquals(8, results.get(3).getValue());
		Assert.assertEquals(12, results.get(4).getValue());
		Assert.assertEquals(7, results.get(5).getValue());
		Assert.assertEquals(9, results.get(6).getValue());
		Assert.assertEquals(80, results.get(7).getValue());
		Assert.assertEquals(112, results.get(8).getValue());
		Assert.assertEquals(0, results.get(9).getValue());
		
		results = pm.rightTest("single(T3.pdi3)");
		Assert.assertEquals(10, results.size());
		Assert.assertEquals(10, results.get(0).getValue());
		Assert.assertEquals(101, results.get(1).getValue());
		Assert.assertEquals(5, results.get(2).getValue());
		Assert.assertEquals(8, results.get(3).getValue());
		Assert.assertEquals(12, results.get(4).getValue());
		Assert.assertEquals(7, results.get(5).getValue());
		Assert.assertEquals(9, results.get(6).getValue());
		Assert.assertEquals(80, results.get(7).getValue());
		Assert.assertEquals(112, results.get(8).getValue());
		Assert.assertEquals(0, results.get(9).getValue());
		
		// On the type, single keeps one T3 element per distinct pdi3, and reading pdi3 from them
		// gives the same 10 values.
		results = pm.rightTest("T3.single(pdi3).pdi3");
		Assert.assertEquals(10, results.size());
		Assert.assertEquals(10, results.get(0).getValue());
		Assert.assertEquals(101, results.get(1).getValue());
		Assert.assertEquals(5, results.get(2).getValue());
		Assert.assertEquals(8, results.get(3).getValue());
		Assert.assertEquals(12, results.get(4).getValue());
		Assert.assertEquals(7, results.get(5).getValue());
		Assert.assertEquals(9, results.get(6).getValue());
		Assert.assertEquals(80, results.get(7).getValue());
		Assert.assertEquals(112, results.get(8).getValue());
		Assert.assertEquals(0, results.get(9).getValue());
		
		results = pm.rightTest("T2.pds2.single()");
		Assert.assertEquals(4, results.size());
		Assert.assertEquals("", results.get(0).getValue());
		Assert.assertEquals("stringS1", results.get(1).getValue());
		Assert.assertEquals("stringS3", results.get(2).getValue());
		Assert.assertEquals("stringS2", results.get(3).getValue());
		
		pm.errorValidationTest("T3.single(pdi3, 3)", ValidationError.NOT_ALLOWED_TOO_MANY_PARAMETERS); 
	}

	/**
	 * size counts the values it is given: elements, relation partners, column entries or literals.
	 * It counts every entry, zeros and empty text included.
	 */
	@Test
	public void testSize() {
		List<IElement> results = pm.rightTest("size(T2)");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(21, results.get(0).getValue());

		results = pm.rightTest("size(T1)");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(4, results.get(0).getValue());

		results = pm.rightTest("size(T1.rel12_so)");
		Assert.assertEquals(1, results.size());
		// No T1 element has a rel12_so partner, so the count is 0.
		Assert.assertEquals(0, results.get(0).getValue());

		results = pm.rightTest("T1.rel13_rm.pdi3.size()");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(12, results.get(0).getValue());

		results = pm.rightTest("T1.rel13_rm.size()");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(12, results.get(0).getValue());

		results = pm.rightTest("size(T1.rel13_rm)");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(12, results.get(0).getValue());
		
		results = pm.rightTest("size(T3)");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(12, results.get(0).getValue());
		
		results = pm.rightTest("size(T2.pdi2)");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(21, results.get(0).getValue());
		
		results = pm.rightTest("size(T2.pds2)");
		Assert.assertEquals(1, results.size());
		// Every T2 element counts, including the 18 whose pds2 is empty text.
		Assert.assertEquals(21, results.get(0).getValue());
		
		results = pm.rightTest("size(T2.pdd2)");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(21, results.get(0).getValue());
		
		results = pm.rightTest("size(T2.pdb2)");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(21, results.get(0).getValue());
		
		results = pm.rightTest("size(T2.pdk2)");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(3, results.get(0).getValue());
		
		results = pm.rightTest("T2.size(pds2)");
		Assert.assertEquals(21, results.size());
		// Per element, each T2 has exactly one pds2 value, even when it is empty, so every count
		// is 1.
		String expected = "[1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1]";
		Assert.assertEquals(expected, results.toString());
		
		results = pm.rightTest("size()");
		Assert.assertEquals(1, results.size());
		// With no argument size yields the single value 0, not an empty list.
		Assert.assertEquals(0, results.get(0).getValue());

		results = pm.rightTest("size(true)");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(1, results.get(0).getValue());

		results = pm.rightTest("size(3+5+7)");
		Assert.assertEquals(1, results.size());
		// 3 + 5 + 7 is one value, 15, so the count is 1; with commas the same numbers count as
		// three.
		Assert.assertEquals(1, results.get(0).getValue());
		
		results = pm.rightTest("size(3,5,7)");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(3, results.get(0).getValue());
	}

	/**
	 * sqrt returns one Double per input value and keeps the order in which values are collected.
	 * Negative input fails at evaluation, and non-numeric input is rejected at validation.
	 */
	@Test
	public void testSqrt() {
		List<IElement> results = pm.rightTest("sqrt(T3.pdi3)");
		Assert.assertEquals(12, results.size());
		// These are the roots of the pdi3 column in order: √10 = 3.162..., √101 = 10.049..., and
		// so on, with √9 exactly 3.0.
		String expected = "[3.1622776601683795, 10.04987562112089, 2.23606797749979, 2.8284271247461903, 3.4641016151377544, 2.6457513110645907, 3.0, 8.94427190999916, 10.583005244258363, 0.0, 0.0, 8.94427190999916]";
		Assert.assertEquals(expected, results.toString());

		results = pm.rightTest("T3.pdi3.sqrt()");
		Assert.assertEquals(12, results.size());
		Assert.assertEquals(expected, results.toString());
		
		results = pm.rightTest("T3.sqrt(pdi3)");
		Assert.assertEquals(12, results.size());
		Assert.assertEquals(expected, results.toString());

		results = pm.rightTest("sqrt(T3.pdi3,3)");
		Assert.assertEquals(13, results.size());
		// The extra literal 3 adds a 13th result, √3 = 1.732..., after the column.
		expected = "[3.1622776601683795, 10.04987562112089, 2.23606797749979, 2.8284271247461903, 3.4641016151377544, 2.6457513110645907, 3.0, 8.94427190999916, 10.583005244258363, 0.0, 0.0, 8.94427190999916, 1.7320508075688772]";
		Assert.assertEquals(expected, results.toString());

		results = pm.rightTest("T3.sqrt(pdd3)");
		Assert.assertEquals(12, results.size());
		// Only two pdd3 values are nonzero: √8.5 = 2.915... and √13.23 = 3.637...
		expected = "[0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 2.9154759474226504, 3.6373066958946425, 0.0]";
		Assert.assertEquals(expected, results.toString());

		results = pm.rightTest("sqrt(T3.pdi3,T3.pdi3)");
		Assert.assertEquals(24, results.size());
		expected = "[3.1622776601683795, 10.04987562112089, 2.23606797749979, 2.8284271247461903, 3.4641016151377544, 2.6457513110645907, 3.0, 8.94427190999916, 10.583005244258363, 0.0, 0.0, 8.94427190999916, 3.1622776601683795, 10.04987562112089, 2.23606797749979, 2.8284271247461903, 3.4641016151377544, 2.6457513110645907, 3.0, 8.94427190999916, 10.583005244258363, 0.0, 0.0, 8.94427190999916]";
		Assert.assertEquals(expected, results.toString());

		results = pm.rightTest("T3.sqrt(pdi3,pdd3)");
		Assert.assertEquals(24, results.size());
		// On the type with two arguments, each T3 element gives its pdi3 root and then its pdd3
		// root, so the results interleave in pairs and number 24.
		expected = "[3.1622776601683795, 0.0, 10.04987562112089, 0.0, 2.23606797749979, 0.0, 2.8284271247461903, 0.0, 3.4641016151377544, 0.0, 2.6457513110645907, 0.0, 3.0, 0.0, 8.94427190999916, 0.0, 10.583005244258363, 0.0, 0.0, 2.9154759474226504, 0.0, 3.6373066958946425, 8.94427190999916, 0.0]";
		Assert.assertEquals(expected, results.toString());

		results = pm.rightTest("T1.rel13_rm.pdi3.sqrt()");
		Assert.assertEquals(12, results.size());
		expected = "[3.1622776601683795, 10.04987562112089, 2.23606797749979, 2.8284271247461903, 3.4641016151377544, 2.6457513110645907, 3.0, 8.94427190999916, 10.583005244258363, 0.0, 0.0, 8.94427190999916]";
		Assert.assertEquals(expected, results.toString());
		
		results = pm.rightTest("sqrt(T1.rel13_rm.pdi3)");
		Assert.assertEquals(12, results.size());
		Assert.assertEquals(expected, results.toString());
		
		results = pm.rightTest("T1.rel13_rm.sqrt(pdi3)");
		Assert.assertEquals(12, results.size());
		Assert.assertEquals(expected, results.toString());
		
		results = pm.rightTest("sqrt(T1.rel13_rm.pdi3,3)");
		Assert.assertEquals(13, results.size());
		expected = "[3.1622776601683795, 10.04987562112089, 2.23606797749979, 2.8284271247461903, 3.4641016151377544, 2.6457513110645907, 3.0, 8.94427190999916, 10.583005244258363, 0.0, 0.0, 8.94427190999916, 1.7320508075688772]";
		Assert.assertEquals(expected, results.toString());

		results = pm.rightTest("T1.sqrt(rel13_rm.pdd3)");
		Assert.assertEquals(12, results.size());
		expected = "[0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 2.9154759474226504, 3.6373066958946425, 0.0]";
		Assert.assertEquals(expected, results.toString());

		results = pm.rightTest("T1.sqrt(rel13_rm.pdi3)");
		Assert.assertEquals(12, results.size());
		expected = "[3.1622776601683795, 10.04987562112089, 2.23606797749979, 2.8284271247461903, 3.4641016151377544, 2.6457513110645907, 3.0, 8.94427190999916, 10.583005244258363, 0.0, 0.0, 8.94427190999916]";
		Assert.assertEquals(expected, results.toString());

		results = pm.rightTest("T1.sqrt(rel13_rm.pdi3,rel13_rm.pdd3)");
		Assert.assertEquals(24, results.size());
		// On T1 the values are grouped per T1 element: all pdi3 roots of a group come first, then
		// its pdd3 roots. For the last group that gives 8.944, 10.583, 0, 0, 8.944 followed by 0,
		// 0, 2.915, 3.637, 0.
		expected = "[3.1622776601683795, 10.04987562112089, 2.23606797749979, 0.0, 0.0, 0.0, 2.8284271247461903, 3.4641016151377544, 2.6457513110645907, 3.0, 0.0, 0.0, 0.0, 0.0, 8.94427190999916, 10.583005244258363, 0.0, 0.0, 8.94427190999916, 0.0, 0.0, 2.9154759474226504, 3.6373066958946425, 0.0]";
		Assert.assertEquals(expected, results.toString());

		results = pm.rightTest("sqrt(12)");
		Assert.assertEquals(1, results.size());
		// √12 is exactly 2 * √3 here, because both doubles round to the same value.
		Assert.assertEquals(2 * Math.sqrt(3), results.get(0).getValue());

		results = pm.rightTest("sqrt()");
		// With no argument sqrt yields nothing, just like cube.
		Assert.assertEquals(0, results.size());

		pm.errorValidationTest("sqrt(true,3)", ValidationError.DATE_OR_NUMBER_EXPECTED); 
		pm.errorValidationTest("sqrt(true,false)", ValidationError.DATE_OR_NUMBER_EXPECTED, ValidationError.DATE_OR_NUMBER_EXPECTED); 
		pm.errorValidationTest("sqrt(\"9\")", ValidationError.DATE_OR_NUMBER_EXPECTED); 

		// √-16 passes validation but fails at evaluation with the NotANumber message.
		pm.errorEvaluationTest("sqrt(-16)", "\nERROR in : EvaluationTextes.NotANumber.Text");
	}

	/**
	 * square behaves like sqrt in shape, but keeps integers for integer input.
	 */
	@Test
	public void testSquare() {
		List<IElement> results = pm.rightTest("square(T2.pdi2)");
		Assert.assertEquals(21, results.size());
		// Integer inputs stay integers: -5 squared is 25.
		String expected = "[1, 4, 25, 16, 49, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 25, 0, 0]";
		Assert.assertEquals(expected, results.toString());

		results = pm.rightTest("T2.pdi2.square()");
		Assert.assertEquals(21, results.size());
		Assert.assertEquals(expected, results.toString());

		results = pm.rightTest("T2.square(pdi2)");
		Assert.assertEquals(21, results.size());
		Assert.assertEquals(expected, results.toString());

		results = pm.rightTest("square(T2.pdi2,3)");
		Assert.assertEquals(22, results.size());
		expected = "[1, 4, 25, 16, 49, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 25, 0, 0, 9]";
		Assert.assertEquals(expected, results.toString());

		results = pm.rightTest("T2.square(pdd2)");
		Assert.assertEquals(21, results.size());
		// Squares of doubles show binary rounding, such as 612.4² = 375033.75999999995 and (-8.3)²
		// = 68.89000000000001; 481872² prints as 2.32200624384E11.
		expected = "[0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.25, 375033.75999999995, 36.0, 2.32200624384E11, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 68.89000000000001, 0.0]";
		Assert.assertEquals(expected, results.toString());

		results = pm.rightTest("square(T2.pdi2,T2.pdi2)");
		Assert.assertEquals(42, results.size());
		expected = "[1, 4, 25, 16, 49, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 25, 0, 0, 1, 4, 25, 16, 49, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 25, 0, 0]";
		Assert.assertEquals(expected, results.toString());

		results = pm.rightTest("T2.square(pdi2,pdd2)");
		Assert.assertEquals(42, results.size());
		// Mixing the Integer pdi2 with the Double pdd2 in one call turns every result into a
		// Double, interleaved per element.
		expected = "[1.0, 0.0, 4.0, 0.0, 25.0, 0.0, 16.0, 0.0, 49.0, 0.0, 100.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.25, 0.0, 375033.75999999995, 0.0, 36.0, 0.0, 2.32200624384E11, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 25.0, 0.0, 0.0, 68.89000000000001, 0.0, 0.0]";
		Assert.assertEquals(expected, results.toString());

		results = pm.rightTest("T1.rel13_rm.pdi3.square()");
		Assert.assertEquals(12, results.size());
		expected = "[100, 10201, 25, 64, 144, 49, 81, 6400, 12544, 0, 0, 6400]";
		Assert.assertEquals(expected, results.toString());
		
		results = pm.rightTest("square(T1.rel13_rm.pdi3)");
		Assert.assertEquals(12, results.size());
		Assert.assertEquals(expected, results.toString());

		results = pm.rightTest("T1.rel13_rm.square(pdi3)");
		Assert.assertEquals(12, results.size());
		Assert.assertEquals(expected, results.toString());

		results = pm.rightTest("square(T1.rel13_rm.pdi3,3)");
		Assert.assertEquals(13, results.size());
		expected = "[100, 10201, 25, 64, 144, 49, 81, 6400, 12544, 0, 0, 6400, 9]";
		Assert.assertEquals(expected, results.toString());

		results = pm.rightTest("T1.square(rel13_rm.pdd3)");
		Assert.assertEquals(12, results.size());
		// The two nonzero pdd3 values square to 8.5² = 72.25 and 13.23² = 175.0329.
		expected = "[0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 72.25, 175.0329, 0.0]";
		Assert.assertEquals(expected, results.toString());

		results = pm.rightTest("T1.square(rel13_rm.pdi3)");
		Assert.assertEquals(12, results.size());
		expected = "[100, 10201, 25, 64, 144, 49, 81, 6400, 12544, 0, 0, 6400]";
		Assert.assertEquals(expected, results.toString());

		results = pm.rightTest("T1.square(rel13_rm.pdi3,rel13_rm.pdd3)");
		Assert.assertEquals(24, results.size());
		expected = "[100.0, 10201.0, 25.0, 0.0, 0.0, 0.0, 64.0, 144.0, 49.0, 81.0, 0.0, 0.0, 0.0, 0.0, 6400.0, 12544.0, 0.0, 0.0, 6400.0, 0.0, 0.0, 72.25, 175.0329, 0.0]";
		Assert.assertEquals(expected, results.toString());

		results = pm.rightTest("square(12)");
		Assert.assertEquals(1, results.size());
		// 12 squared is 144, returned as an Integer.
		Assert.assertEquals(144, results.get(0).getValue());

		results = pm.rightTest("square()");
		Assert.assertEquals(0, results.size());

		pm.errorValidationTest("square(true,3)", ValidationError.DATE_OR_NUMBER_EXPECTED); 
		// Each bad argument raises its own DATE_OR_NUMBER_EXPECTED, so two text arguments give two
		// errors.
		pm.errorValidationTest("square(\"3\",\"4\")", ValidationError.DATE_OR_NUMBER_EXPECTED, ValidationError.DATE_OR_NUMBER_EXPECTED); 
		pm.errorValidationTest("square(true,false)", ValidationError.DATE_OR_NUMBER_EXPECTED, ValidationError.DATE_OR_NUMBER_EXPECTED); 
		pm.errorValidationTest("square(\"9\")", ValidationError.DATE_OR_NUMBER_EXPECTED); 
	}

	/**
	 * standardDeviation gives the population standard deviation of the pooled values, or of each
	 * element's own values when called on a type, and 0.0 for no input.
	 */
	@Test
	public void testStandardDeviation() {
		List<IElement> results = pm.rightTest("standardDeviation(T2.pdi2)");
		Assert.assertEquals(1, results.size());
		// The pdi2 column has 21 values summing to 24, with squares summing to 220. The variance
		// is 220/21 - (24/21)² = 9.1700..., and its root is 3.0282...
		Assert.assertEquals(Double.valueOf(3.028212018206598), results.get(0).getValue());

		results = pm.rightTest("T2.pdi2.standardDeviation()");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(Double.valueOf(3.028212018206598), results.get(0).getValue());

		results = pm.rightTest("standardDeviation(T2.pdi2,3)");
		Assert.assertEquals(1, results.size());
		// Adding 3 gives 22 values with sum 27 and square-sum 229: 229/22 - (27/22)² = 8.9029...,
		// whose root is 2.9837...
		Assert.assertEquals(Double.valueOf(2.983771533141148), results.get(0).getValue());

		results = pm.rightTest("T2.standardDeviation(pdi2)");
		Assert.assertEquals(21, results.size());
		// Each element has a single pdi2 value, and one value has deviation 0.0.
		String expected = "[0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0]";
		Assert.assertEquals(expected, results.toString());

		results = pm.rightTest("standardDeviation(T2.pdi2,T2.pdi2)");
		Assert.assertEquals(1, results.size());
		// Listing every value twice leaves the mean and the mean of the squares unchanged, so the
		// result equals that of the single column.
		Assert.assertEquals(Double.valueOf(3.028212018206598), results.get(0).getValue());

		results = pm.rightTest("T2.standardDeviation(pdi2,pdd2)");
		Assert.assertEquals(21, results.size());
		// Per element, two values a and b have deviation |a - b| / 2: element 0 gives (1 - 0) / 2
		// = 0.5, and element 19 gives |0 - (-8.3)| / 2 = 4.15.
		expected = "[0.5, 1.0, 2.5, 2.0, 3.5, 5.0, 0.0, 0.0, 0.0, 0.25, 306.2, 3.0, 240936.0, 0.0, 0.0, 0.0, 0.0, 0.0, 2.5, 4.15, 0.0]";
		Assert.assertEquals(expected, results.toString());

		results = pm.rightTest("T1.rel13_rm.pdi3.standardDeviation()");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(Double.valueOf(41.85955353586827), results.get(0).getValue());
		
		results = pm.rightTest("standardDeviation(T1.rel13_rm.pdi3)");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(Double.valueOf(41.85955353586827), results.get(0).getValue());

		results = pm.rightTest("T1.rel13_rm.standardDeviation(pdi3)");
		Assert.assertEquals(12, results.size());
		expected = "[0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0]";
		Assert.assertEquals(expected, results.toString());

		results = pm.rightTest("standardDeviation(T1.rel13_rm.pdi3,3)");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(Double.valueOf(41.12989957504461), results.get(0).getValue());

		results = pm.rightTest("T1.standardDeviation(rel13_rm.pdd3)");
		Assert.assertEquals(4, results.size());
		Assert.assertEquals(Double.valueOf(0.0), results.get(0).getValue());
		Assert.assertEquals(Double.valueOf(0.0), results.get(1).getValue());
		Assert.assertEquals(Double.valueOf(0.0), results.get(2).getValue());
		Assert.assertEquals(Double.valueOf(5.528911646969954), results.get(3).getValue());
		
		results = pm.rightTest("T1.standardDeviation(rel13_rm.pdi3)");
		Assert.assertEquals(4, results.size());
		Assert.assertEquals(Double.valueOf(0.0), results.get(0).getValue());
		Assert.assertEquals(Double.valueOf(44.1235638733873), results.get(1).getValue());
		// The group 8, 12, 7, 9 has mean 9 and squared deviations 1, 9, 4, 0, which sum to 14.
		// Then 14 / 4 = 3.5, and √3.5 = 1.8708...
		Assert.assertEquals(Double.valueOf(1.8708286933869707), results.get(2).getValue());
		Assert.assertEquals(Double.valueOf(45.92864030210344), results.get(3).getValue());

		results = pm.rightTest("T1.standardDeviation(rel13_rm.pdi3,rel13_rm.pdd3)");
		Assert.assertEquals(4, results.size());
		Assert.assertEquals(Double.valueOf(0.0), results.get(0).getValue());
		Assert.assertEquals(Double.valueOf(36.704525909242065), results.get(1).getValue());
		Assert.assertEquals(Double.valueOf(4.69041575982343), results.get(2).getValue());
		Assert.assertEquals(Double.valueOf(41.186832373951745), results.get(3).getValue());

		results = pm.rightTest("standardDeviation()");
		Assert.assertEquals(1, results.size());
		// An empty input gives 0.0 rather than no result.
		Assert.assertEquals(Double.valueOf(0.0), results.get(0).getValue());

		// The same argument checks as for square apply, one error per bad argument.
		pm.errorValidationTest("standardDeviation(true,3)", ValidationError.DATE_OR_NUMBER_EXPECTED); 
		pm.errorValidationTest("standardDeviation(\"3\",\"4\")", ValidationError.DATE_OR_NUMBER_EXPECTED, ValidationError.DATE_OR_NUMBER_EXPECTED); 
		pm.errorValidationTest("standardDeviation(true,false)", ValidationError.DATE_OR_NUMBER_EXPECTED, ValidationError.DATE_OR_NUMBER_EXPECTED); 
		pm.errorValidationTest("standardDeviation(\"9\")", ValidationError.DATE_OR_NUMBER_EXPECTED); 
	}

	/**
	 * substring cuts text by positions, counting from 0 with the end position excluded, and also
	 * takes negative positions. It yields nothing when there is no text to cut or the positions
	 * are reversed.
	 */
	@Test
	public void testSubString() {
		List<IElement> results = pm.rightTest("substring(\"Jacamar\",2,5)");
		Assert.assertEquals(1, results.size());
		// In "Jacamar", positions 2 to 5 take characters 2, 3 and 4, giving "cam".
		Assert.assertEquals("cam", results.get(0).getValue());

		results = pm.rightTest("substring(\"Jacamar\",0,5)");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals("Jacam", results.get(0).getValue());

		results = pm.rightTest("substring(\"Jacamar\",4,2)");
		// A start after the end yields no result, while equal positions yield an empty string.
		Assert.assertEquals(0, results.size());

		results = pm.rightTest("substring(\"Jacamar\",0,-3)");
		Assert.assertEquals(1, results.size());
		// A negative end of -3 yields the last three characters, "mar".
		Assert.assertEquals("mar", results.get(0).getValue());

		results = pm.rightTest("substring(\"Jacamar\",-1,-3)");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals("ma", results.get(0).getValue());

		results = pm.rightTest("substring(\"Jacamar\",-1,2)");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals("cama", results.get(0).getValue());

		results = pm.rightTest("substring(\"Evbenia\",2, 2)");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals("", results.get(0).getValue());

		results = pm.rightTest("substring(\"Jacamar\",2)");
		Assert.assertEquals(1, results.size());
		// With only a start, the text runs to its end: from position 2, "camar".
		Assert.assertEquals("camar", results.get(0).getValue());

		results = pm.rightTest("substring(\"Jacamar\")");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals("Jacamar", results.get(0).getValue());

		results = pm.rightTest("T2.substring(pds2,2,3)");
		Assert.assertEquals(3, results.size());
		// Only the three T2 elements with non-empty pds2 give a result; character 2 of each of
		// those strings is "r".
		Assert.assertEquals("r", results.get(0).getValue());
		Assert.assertEquals("r", results.get(1).getValue());
		Assert.assertEquals("r", results.get(2).getValue());

		results = pm.rightTest("T2.pds2.substring(2,3)");
		Assert.assertEquals(3, results.size());
		Assert.assertEquals("r", results.get(0).getValue());
		Assert.assertEquals("r", results.get(1).getValue());
		Assert.assertEquals("r", results.get(2).getValue());

		results = pm.rightTest("substring()");
		// Without text, or with numbers in place of text, substring yields nothing.
		Assert.assertEquals(0, results.size());

		results = pm.rightTest("substring(1,2)");
		Assert.assertEquals(0, results.size());

		results = pm.rightTest("substring(1)");
		Assert.assertEquals(0, results.size());

		// Missing positions are reported as OPERAND_EXPECTED, together with NOT_VALID_OPERATOR
		// when the gap is followed by a value.
		pm.errorValidationTest("substring(,,)", ValidationError.OPERAND_EXPECTED, ValidationError.OPERAND_EXPECTED); 
		pm.errorValidationTest("substring(\"Jacamar\",,5)", ValidationError.OPERAND_EXPECTED, ValidationError.NOT_VALID_OPERATOR); 
		pm.errorValidationTest("substring(\"Jacamar\",2,)", ValidationError.OPERAND_EXPECTED); 
		// An unquoted word is read as an element name, so it fails with NOT_VALID_ELEMENT_NAME.
		pm.errorValidationTest("substring(fdsa)", ValidationError.NOT_VALID_ELEMENT_NAME); 

		pm.errorValidationTest("substring(T2.pds2,,3)", ValidationError.OPERAND_EXPECTED, ValidationError.NOT_VALID_OPERATOR); 
	}

	/**
	 * sum adds all values overall or per element. It returns an Integer unless a Double is
	 * involved, and 0 for empty input.
	 */
	@Test
	public void testSum() {
		List<IElement> results = pm.rightTest("sum(T2.pdi2)");
		Assert.assertEquals(1, results.size());
		// The pdi2 column adds up to 24, as traced for average.
		Assert.assertEquals(24, results.get(0).getValue());

		results = pm.rightTest("T2.pdi2.sum()");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(24, results.get(0).getValue());

		results = pm.rightTest("sum(T2.pdi2,3)");
		Assert.assertEquals(1, results.size());
		// 24 + 3 = 27, and passing the column twice gives 48.
		Assert.assertEquals(27, results.get(0).getValue());

		results = pm.rightTest("T2.sum(pdi2)");
		Assert.assertEquals(21, results.size());
		Assert.assertEquals(1, results.get(0).getValue());

		results = pm.rightTest("sum(T2.pdi2,T2.pdi2)");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(48, results.get(0).getValue());

		results = pm.rightTest("T2.sum(pdi2,pdd2)");
		Assert.assertEquals(21, results.size());
		// Element 0 adds its pdi2 of 1 to its Double pdd2 of 0.0, so the sum is the Double 1.0.
		Assert.assertEquals(1.0, results.get(0).getValue());

		results = pm.rightTest("T1.rel13_rm.pdi3.sum()");
		Assert.assertEquals(1, results.size());
		// The pdi3 column adds up to 424, and 424 + 3 = 427 below.
		Assert.assertEquals(424, results.get(0).getValue());

		results = pm.rightTest("sum(T1.rel13_rm.pdi3)");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(424, results.get(0).getValue());

		results = pm.rightTest("T1.rel13_rm.sum(pdi3)");
		Assert.assertEquals(12, results.size());
		Assert.assertEquals(10, results.get(0).getValue());

		results = pm.rightTest("sum(T1.rel13_rm.pdi3,3)");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(427, results.get(0).getValue());

		results = pm.rightTest("T1.sum(rel13_rm.pdd3)");
		Assert.assertEquals(4, results.size());
		Assert.assertEquals(0, results.get(0).getValue());
		Assert.assertEquals(0.0, results.get(1).getValue());
		Assert.assertEquals(0.0, results.get(2).getValue());
		// The group without partners gives the Integer 0, the others the Double 0.0. The last
		// group adds 8.5 + 13.23 = 21.73.
		Assert.assertEquals(21.73, results.get(3).getValue());
		
		results = pm.rightTest("T1.sum(rel13_rm.pdi3)");
		Assert.assertEquals(4, results.size());
		Assert.assertEquals(0, results.get(0).getValue());
		Assert.assertEquals(116, results.get(1).getValue());
		Assert.assertEquals(36, results.get(2).getValue());
		// The group sums are 0, 10 + 101 + 5 = 116, 8 + 12 + 7 + 9 = 36 and 80 + 112 + 0 + 0 + 80
		// = 272.
		Assert.assertEquals(272, results.get(3).getValue());

		results = pm.rightTest("T1.sum(rel13_rm.pdi3,rel13_rm.pdd3)");
		Assert.assertEquals(4, results.size());
		Assert.assertEquals(0, results.get(0).getValue());
		Assert.assertEquals(116.0, results.get(1).getValue());
		Assert.assertEquals(36.0, results.get(2).getValue());
		// Adding the pdd3 values turns each sum into a Double: 272 + 21.73 = 293.73.
		Assert.assertEquals(293.73, results.get(3).getValue());

		//an empty result gives 0
		results = pm.rightTest("sum()");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(Integer.valueOf(0), results.get(0).getValue());

		pm.errorValidationTest("sum(true)", ValidationError.DATE_OR_NUMBER_EXPECTED); 
		pm.errorValidationTest("sum(true,3)", ValidationError.DATE_OR_NUMBER_EXPECTED); 
		pm.errorValidationTest("sum(\"3\")", ValidationError.DATE_OR_NUMBER_EXPECTED); 
		pm.errorValidationTest("sum(\"3\",\"4\")", ValidationError.DATE_OR_NUMBER_EXPECTED, ValidationError.DATE_OR_NUMBER_EXPECTED); 
		// Two unknown names raise two NOT_VALID_ELEMENT_NAME errors, one for each.
		pm.errorValidationTest("sum(fsda,tre)", ValidationError.NOT_VALID_ELEMENT_NAME, ValidationError.NOT_VALID_ELEMENT_NAME); 
	}
	
	/**
	 * this returns each element as a segment. In the second part, lineElement() inside a filter
	 * reads the current line's element, so a T2 element is matched against the T3 line.
	 */
	@Test
	public void testThis() throws EvaluationException {
		List<IElement> results = pm.rightTest("T2.this()");
		Assert.assertEquals(21, results.size());
		// The values are segments that hold the typed element, reached here through
		// getTypedElement.
		Assert.assertEquals(ElementHelper.tei1, ((EvaluationResultSegment)results.get(0)).getTypedElement());
		Assert.assertEquals(ElementHelper.tech3, ((EvaluationResultSegment)results.get(20)).getTypedElement());
		
		EvaluationContext ctx = ElementHelper.prepareGlobalContext();
		// The view context is a child of the global one and shares its validation context, so the
		// line rule registered through it is known to the global context too.
		EvaluationContext viewCtx = new EvaluationContext(ctx, ctx.validationCtx);

		ParsedRule rootRule = EnvHelper.createParsedRule(viewCtx, null, "T3[2]");
		viewCtx.validationCtx.lineRules.put(rootRule, Boolean.TRUE);
		//list root elements
		EvaluationResultSegment seg;
		// The line rule's path yields exactly one T3 segment, which gets its own line context
		// before the filter that reads it is evaluated.
		List<IElement> rootElements = Evaluator.evaluateElement(null, rootRule.path, ctx);
		Assert.assertEquals(1, rootElements.size());
		for (IElement element : rootElements) {
			seg = (EvaluationResultSegment)element;
			seg.lineContext = new EvaluationContext(ctx, ctx.validationCtx, seg);
		}
		// The operand is created against type td3, the type of the line. The filter keeps T2
		// elements whose pdi2 equals the pdi3 of the line element.
		IOperand operand = EnvHelper.createValidPath(ctx, ElementHelper.td3, "allElements(T2)[pdi2 = lineElement().pdi3].pk()");
		results = Evaluator.evaluateElement(rootElements.get(0), operand, ctx);
		Assert.assertEquals(1, results.size());
		// T2.pdi2 holds 5 only in third place, and T3.pdi3 also lists 5 third, which fits the
		// single match having key 2.
		Assert.assertEquals(2, results.get(0).getNumberValue().intValue());
	}
	
	/**
	 * toBoolean treats 0, empty text and the words false and falsch as false. Other numbers and
	 * texts count as true, and no argument gives false.
	 */
	@Test
	public void testToBoolean() {
		List<IElement> results = pm.rightTest("toBoolean(0)");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(false, results.get(0).getValue());

		results = pm.rightTest("toBoolean()");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(false, results.get(0).getValue());

		results = pm.rightTest("toBoolean(48300)");
		Assert.assertEquals(1, results.size());
		// Any number other than 0 is true.
		Assert.assertEquals(true, results.get(0).getValue());
		
		results = pm.rightTest("toBoolean(\"\")");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(false, results.get(0).getValue());

		results = pm.rightTest("toBoolean(\"anytext\")");
		Assert.assertEquals(1, results.size());
		// Text that is not a false word counts as true, like "anytext".
		Assert.assertEquals(true, results.get(0).getValue());
		
		results = pm.rightTest("toBoolean(\"true\")");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(true, results.get(0).getValue());

		results = pm.rightTest("toBoolean(\"wahr\")");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(true, results.get(0).getValue());
		
		results = pm.rightTest("toBoolean(\"false\")");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(false, results.get(0).getValue());

		// Both the English and the German false words map to false.
		results = pm.rightTest("toBoolean(\"falsch\")");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(false, results.get(0).getValue());
		
		results = pm.rightTest("toBoolean(true)");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(true, results.get(0).getValue());
		
		results = pm.rightTest("toBoolean(false)");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(false, results.get(0).getValue());
	}

	/**
	 * toDate reads a number as days since 1 January 1970, accepting negative counts. Dates pass
	 * through unchanged, and lists convert value by value.
	 */
	@Test
	public void testToDate() {
		List<IElement> results = pm.rightTest("toDate(0)");
		Assert.assertEquals(1, results.size());
		// Day 0 is 01.01.1970, the start of the count.
		Assert.assertEquals("01.01.1970", new SimpleDateFormat("dd.MM.yyyy").format(results.get(0).getValue()));

		results = pm.rightTest("date(2015, 05, 10).toDate()");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals("10.05.2015", new SimpleDateFormat("dd.MM.yyyy").format(results.get(0).getValue()));

		results = pm.rightTest("toDate(48300)");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals("30.03.2102", new SimpleDateFormat("dd.MM.yyyy").format(results.get(0).getValue()));
		
		results = pm.rightTest("toDate(-5)");
		Assert.assertEquals(1, results.size());
		// Negative counts go backwards: 5 days before 01.01.1970 is 27.12.1969.
		Assert.assertEquals("27.12.1969", new SimpleDateFormat("dd.MM.yyyy").format(results.get(0).getValue()));
		
		results = pm.rightTest("toDate(-1000)");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals("07.04.1967", new SimpleDateFormat("dd.MM.yyyy").format(results.get(0).getValue()));

		results = pm.rightTest("16565.toDate()");
		Assert.assertEquals(1, results.size());
		// 16565 days after the start is 10.05.2015, the same date built directly just above.
		Assert.assertEquals("10.05.2015", new SimpleDateFormat("dd.MM.yyyy").format(results.get(0).getValue()));

		results = pm.rightTest("toDate(date(2015, 05, 10))");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals("10.05.2015", new SimpleDateFormat("dd.MM.yyyy").format(results.get(0).getValue()));

		results = pm.rightTest("(729, 730).toDate()");
		Assert.assertEquals(2, results.size());
		// 1970 and 1971 have 365 days each, so day 729 is the last day of 1971 and day 730 is
		// 01.01.1972.
		Assert.assertEquals("31.12.1971", new SimpleDateFormat("dd.MM.yyyy").format(results.get(0).getValue()));
		Assert.assertEquals("01.01.1972", new SimpleDateFormat("dd.MM.yyyy").format(results.get(1).getValue()));

		results = pm.rightTest("toDate(729, 730)");
		Assert.assertEquals(2, results.size());
		Assert.assertEquals("31.12.1971", new SimpleDateFormat("dd.MM.yyyy").format(results.get(0).getValue()));
		Assert.assertEquals("01.01.1972", new SimpleDateFormat("dd.MM.yyyy").format(results.get(1).getValue()));

		// toDate takes only numbers or dates; text is NUMBER_EXPECTED.
		pm.errorValidationTest("toDate(12345, \"12345\")", ValidationError.NUMBER_EXPECTED);
		pm.errorValidationTest("toDate(\"12345\")", ValidationError.NUMBER_EXPECTED);
	}

	/**
	 * today yields the current date at midnight.
	 */
	@Test
	public void testToday() {
		List<IElement> results = pm.rightTest("today()");
		Assert.assertEquals(1, results.size());
		Date res = (Date)results.get(0).getValue();
		Calendar cal = Calendar.getInstance();
		// Calendar.set with hour, minute and second does not clear the milliseconds of now, so the
		// expected time can be off by up to a second; the tolerance below allows for that.
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
		Date expected = cal.getTime();
		Date actual = res;
		// The two times must lie within 1000 ms of each other, which also covers the time between
		// the evaluation and this check.
		if (Math.abs(expected.getTime() - actual.getTime()) > 1000) {
			Assert.fail("today failed: expected: " + expected + " actual: " + actual);
		}
	}

	/**
	 * toMonth counts whole months between January 1970 and the given date, with January 1970 as
	 * month 0 and earlier months negative.
	 */
	@Test
	public void testToMonth() {
		List<IElement> results = pm.rightTest("toMonth(toDate(500))");
		Assert.assertEquals(1, results.size());
		// Day 500 falls in May 1971, which is 12 + 4 = 16 months after January 1970.
		Assert.assertEquals(16, results.get(0).getValue());
		
		
		
		results = pm.rightTest("toMonth(toDate(454))");
		Assert.assertEquals(1, results.size());
		// Day 454 is 31 March 1971, giving 14, and day 455 is 1 April 1971, giving 15.
		Assert.assertEquals(14, results.get(0).getValue());
		
		results = pm.rightTest("toMonth(toDate(455))");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(15, results.get(0).getValue());

		results = pm.rightTest("toMonth(toDate(2250))");
		Assert.assertEquals(1, results.size());
		// Day 2250 falls in February 1976, which is 6 * 12 + 1 = 73.
		Assert.assertEquals(73, results.get(0).getValue());

		results = pm.rightTest("toMonth(toDate(365))");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(12, results.get(0).getValue());
		
		results = pm.rightTest("toMonth(toDate(-20))");
		Assert.assertEquals(1, results.size());
		// Day -20 falls in December 1969, one month before the start, so the result is -1.
		Assert.assertEquals(-1, results.get(0).getValue());

		results = pm.rightTest("toDate(730).toMonth()");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(24, results.get(0).getValue());
		
		results = pm.rightTest("(toDate(729), toDate(730)).toMonth()");
		Assert.assertEquals(2, results.size());
		// Days 729 and 730 straddle the change of year: December 1971 is 23, and January 1972 is
		// 24.
		Assert.assertEquals(23, results.get(0).getValue());
		Assert.assertEquals(24, results.get(1).getValue());
		
		results = pm.rightTest("toMonth(toDate(729), toDate(730))");
		Assert.assertEquals(2, results.size());
		Assert.assertEquals(23, results.get(0).getValue());
		Assert.assertEquals(24, results.get(1).getValue());
 
		// toMonth needs a date; a bare number fails with DATE_EXPECTED, even as a second argument.
		pm.errorValidationTest("toMonth(toDate(365), 12345)", ValidationError.DATE_EXPECTED);
		pm.errorValidationTest("toMonth(12345)", ValidationError.DATE_EXPECTED);
	}

	/**
	 * toNumber parses text as Integer or Double, accepting either a comma or a dot as the decimal
	 * mark. It maps dates to day counts and true to 1, and gives 0 for unreadable text.
	 */
	@Test
	public void testToNumber() {
		List<IElement> results = pm.rightTest("toNumber(\"25\")");
		Assert.assertEquals(1, results.size());
		// Whole numbers come back as Integer, fractional ones as Double.
		Assert.assertEquals(25, results.get(0).getValue());

		results = pm.rightTest("toNumber(\"25.654\")");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(Double.valueOf(25.654), results.get(0).getValue());

		results = pm.rightTest("toNumber(\"1.23456789\")");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(Double.valueOf(1.23456789), results.get(0).getValue());

		results = pm.rightTest("toNumber(\"1234,4\")");
		Assert.assertEquals(1, results.size());
		// "1234,4" reads its comma as the decimal mark.
		Assert.assertEquals(Double.valueOf(1234.4), results.get(0).getValue());

		results = pm.rightTest("toNumber(\"1,234.4\")");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(Double.valueOf(1234.4), results.get(0).getValue());

		results = pm.rightTest("toNumber(\"1.234,4\")");
		Assert.assertEquals(1, results.size());
		// "1,234.4" and "1.234,4" both read as 1234.4: the last of the two marks is taken as the
		// decimal mark.
		Assert.assertEquals(Double.valueOf(1234.4), results.get(0).getValue());

		results = pm.rightTest("toNumber(\"1.234.4\")");
		Assert.assertEquals(1, results.size());
		// With two dots, both act as grouping marks, giving the Integer 12344.
		Assert.assertEquals(Integer.valueOf(12344), results.get(0).getValue());

		results = pm.rightTest("toNumber(\"bla\")");
		Assert.assertEquals(1, results.size());
		// Text that cannot be read gives 0 rather than an error.
		Assert.assertEquals(0, results.get(0).getValue());
		
		results = pm.rightTest("toNumber(date(2002,09,23))");
		Assert.assertEquals(1, results.size());
		// 23.09.2002 is day 11953 after 01.01.1970, the count that day, month and year read back.
		Assert.assertEquals(11953, results.get(0).getValue());

		results = pm.rightTest("toNumber(true)");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(1, results.get(0).getValue());

		results = pm.rightTest("toNumber(1234)");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(1234, results.get(0).getValue());

		results = pm.rightTest("toNumber(1234.5)");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(Double.valueOf(1234.5), results.get(0).getValue());

		results = pm.rightTest("\"25\".toNumber()");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(25, results.get(0).getValue());

		results = pm.rightTest("(\"25\", \"30\").toNumber()");
		Assert.assertEquals(2, results.size());
		Assert.assertEquals(25, results.get(0).getValue());
		Assert.assertEquals(30, results.get(1).getValue());

		results = pm.rightTest("toNumber(\"25\", \"30\")");
		Assert.assertEquals(2, results.size());
		Assert.assertEquals(25, results.get(0).getValue());
		Assert.assertEquals(30, results.get(1).getValue());
	}

	/**
	 * toString of a property that has a value list picks the list entry at the stored value's
	 * index. Values beyond the list print as numbers.
	 */
	@Test
	public void testToString() {
		EvaluationContext ctx = ElementHelper.prepareGlobalContext();
		// setValues changes the property definition that ElementHelper.pdi2 refers to, so rules in
		// this context print pdi2 through the list "aa,bb,cc".
		ElementHelper.pdi2.setValues("aa,bb,cc");
		
		List<IElement> results = pm.rightTest(ctx, null, "T2[0].pdi2.toString()");
		Assert.assertEquals(1, results.size());
		// The stored value 1 picks list entry 1, "bb".
		Assert.assertEquals("bb", results.get(0).getValue());

		results = pm.rightTest(ctx, null, "toString(T2[0].pdi2)");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals("bb", results.get(0).getValue());

		results = pm.rightTest(ctx, null, "T2[0].pdi2");
		Assert.assertEquals(1, results.size());
		// Without toString, the raw Integer 1 comes back.
		Assert.assertEquals(1, results.get(0).getValue());

		results = pm.rightTest(ctx, null, "T2[5].pdi2.toString()");
		Assert.assertEquals(1, results.size());
		// The value 10 lies beyond the three entries, so the number itself is printed.
		Assert.assertEquals("10", results.get(0).getValue());

		results = pm.rightTest(ctx, null, "toString(20)");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals("20", results.get(0).getValue());

		results = pm.rightTest(ctx, null, "toString(\"txt\")");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals("txt", results.get(0).getValue());

		// For the boolean pdb2, false maps to the first entry and true to the second.
		ElementHelper.pdb2.setValues("no, yes");
		results = pm.rightTest(ctx, null, "T2[13].pdb2.toString()");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals("yes", results.get(0).getValue());

		results = pm.rightTest(ctx, null, "T2[0].pdb2.toString()");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals("no", results.get(0).getValue());
		
		ctx = ElementHelper.prepareGlobalContext();
		ElementHelper.pdi3.setValues("uu, vv, ww, xx, yy, zz");
		results = pm.rightTest(ctx, null, "T1.toString(rel13_rm.pdi3)");
		Assert.assertEquals(12, results.size());
		// With six entries, pdi3 value 10 lies beyond the list and prints as "10". Value 5 picks
		// the sixth entry, "zz", and value 0 picks "uu".
		Assert.assertEquals("10", results.get(0).getValue());
		Assert.assertEquals("zz", results.get(2).getValue());
		Assert.assertEquals("uu", results.get(9).getValue());
	}

	/**
	 * toYear counts whole years between 1970 and the given date, with earlier years negative.
	 */
	@Test
	public void testToYear() {
		List<IElement> results = pm.rightTest("toYear(toDate(500))");
		Assert.assertEquals(1, results.size());
		// Day 500 falls in 1971, one year after 1970.
		Assert.assertEquals(1, results.get(0).getValue());
		
		results = pm.rightTest("toYear(toDate(365))");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(1, results.get(0).getValue());

		results = pm.rightTest("toYear(toDate(729))");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(1, results.get(0).getValue());

		results = pm.rightTest("toYear(toDate(730))");
		Assert.assertEquals(1, results.size());
		// Day 730 is 01.01.1972, which gives 2.
		Assert.assertEquals(2, results.get(0).getValue());

		results = pm.rightTest("toYear(toDate(-1000))");
		Assert.assertEquals(1, results.size());
		// Day -1000 is 07.04.1967, three years before 1970, so the result is -3.
		Assert.assertEquals(-3, results.get(0).getValue());

		results = pm.rightTest("toDate(730).toYear()");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(2, results.get(0).getValue());
		
		results = pm.rightTest("(toDate(729), toDate(730)).toYear()");
		Assert.assertEquals(2, results.size());
		Assert.assertEquals(1, results.get(0).getValue());
		Assert.assertEquals(2, results.get(1).getValue());
		
		results = pm.rightTest("toYear(toDate(729), toDate(730))");
		Assert.assertEquals(2, results.size());
		Assert.assertEquals(1, results.get(0).getValue());
		Assert.assertEquals(2, results.get(1).getValue());
		
		// toYear takes only dates, just like toMonth.
		pm.errorValidationTest("toYear(toDate(365), 12345)", ValidationError.DATE_EXPECTED);
		pm.errorValidationTest("toYear(12345)", ValidationError.DATE_EXPECTED);
	}
	
	@Test
	public void testTreeSum() {
	}

	/**
	 * variance is the population variance, the mean of the squared deviations.
	 */
	@Test
	public void testVariance() {
		List<IElement> results = pm.rightTest("variance(T2.pdi2)");
		Assert.assertEquals(1, results.size());
		// 220/21 - (24/21)² = 9.1700..., the square of the standard deviation found for the same
		// column.
		Assert.assertEquals(Double.valueOf(9.170068027210878), results.get(0).getValue());

		results = pm.rightTest("T2.pdi2.variance()");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(Double.valueOf(9.170068027210878), results.get(0).getValue());

		results = pm.rightTest("T1.variance(rel13_rm.pdi3)");
		Assert.assertEquals(4, results.size());
		Assert.assertEquals(Double.valueOf(0.0), results.get(0).getValue());
		Assert.assertEquals(Double.valueOf(1946.888888888889), results.get(1).getValue());
		// The group 8, 12, 7, 9 gives 14 / 4 = 3.5, matching its standard deviation of √3.5.
		Assert.assertEquals(Double.valueOf(3.5), results.get(2).getValue());
		Assert.assertEquals(Double.valueOf(2109.44), results.get(3).getValue());
	}
	
	/**
	 * week returns the week of the year for the current date or a given date, as
	 * Calendar.WEEK_OF_YEAR computes it.
	 */
	@Test
	public void testWeek() {
		List<IElement> results = pm.rightTest("week()");
		Assert.assertEquals(1, results.size());
		// The expected week comes from a Calendar for the current date, so it follows the default
		// locale's week rules.
		Assert.assertEquals(Calendar.getInstance().get(Calendar.WEEK_OF_YEAR), results.get(0).getValue());
		results = pm.rightTest("week(today())");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(Calendar.getInstance().get(Calendar.WEEK_OF_YEAR), results.get(0).getValue());
		
		results = pm.rightTest("week(toDate(15450))");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(16, results.get(0).getValue());

		results = pm.rightTest("week(date(2012,01,30))");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(5, results.get(0).getValue());
		
		// week rejects a text argument, both alone and in second place.
		pm.errorValidationTest("week(today(),\"2ndParam\")", ValidationError.DATE_OR_NUMBER_EXPECTED); 
		pm.errorValidationTest("week(\"string\")", ValidationError.DATE_OR_NUMBER_EXPECTED); 
	}

	/**
	 * year returns the calendar year of the current date, a date or a day count.
	 */
	@Test
	public void testYear() {
		List<IElement> results = pm.rightTest("year()");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(Calendar.getInstance().get(Calendar.YEAR), results.get(0).getValue());

		results = pm.rightTest("year(today())");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(Calendar.getInstance().get(Calendar.YEAR), results.get(0).getValue());

		results = pm.rightTest("year(date(2011,01,30))");
		Assert.assertEquals(1, results.size());
		Assert.assertEquals(2011, results.get(0).getValue());
		
		results = pm.rightTest("year(11953)");
		Assert.assertEquals(1, results.size());
		// Day count 11953 is 23.09.2002, so its year is 2002.
		Assert.assertEquals(2002, results.get(0).getValue());

		// year rejects text arguments the same way week does.
		pm.errorValidationTest("year(today(),\"2ndParam\")", ValidationError.DATE_OR_NUMBER_EXPECTED); 
		pm.errorValidationTest("year(\"string\")", ValidationError.DATE_OR_NUMBER_EXPECTED); 
	}
}
