/*
 * JUnit 4 tests that run rule expressions over model elements and check both how each rule is
 * split into tokens and what evaluating it returns. Each case passes a rule to
 * ParametricTestHelper, matches its token listing (for faulty rules, with the error codes attached
 * to tokens in braces), then asserts on the list of IElement results. Most cases use the default
 * fixture, in which T2 has 21 elements, T2(0) to T2(20). The vector and range assertions show
 * their pdi2 values by position: 1, 2, 5, 4, 7, 10, twelve zeros, -5, 0, 0. Other cases build a
 * context with ElementHelper.prepareGlobalContext, add properties or elements, and pass that
 * context to the helper's overloads; added elements come after the fixture elements in the
 * results.
 */
package de.evbenia.model.evaluation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.evbenia.core.utils.InvalidArgumentException;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.elements.process.TypeManager;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.metamodel.entities.MetaModel;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.MetaModelManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TestOperationsWithElements {

	/**
	 * One helper per test instance; JUnit 4 creates a fresh instance for every test method, so
	 * fields here carry nothing from one test to the next.
	 */
	ParametricTestHelper pm = new ParametricTestHelper();

	@Test
	public void testEquation() {
		String rule = "T2.pdi2 > 10";
		// Each rule is checked twice: the token listing fixes how it is split, then rightTest
		// yields the evaluated results.
		pm.toIndentedStringTest(rule, rule, rule, 
				"[NAME:'T2', DOT:'.', NAME:'pdi2', WS:' ', GT:'>', WS:' ', NUMBER:'10']");
		List<IElement> results = pm.rightTest(rule);
		// One boolean per T2 element; the first compares pdi2 value 1 with 10, so it is false.
		assertEquals(21, results.size());
		IElement result = results.get(0);
		assertEquals(false, result.getValue());
		
		rule = "T2.pdi2 < T1.rel13_rm.pdi3";
		pm.toIndentedStringTest(rule, rule, rule, 
				"[NAME:'T2', DOT:'.', NAME:'pdi2', WS:' ', LT:'<', WS:' ', NAME:'T1', DOT:'.', NAME:'rel13_rm', DOT:'.', NAME:'pdi3']");
		results = pm.rightTest(rule);
		assertEquals(21, results.size());
		result = results.get(0);
		assertEquals(true, result.getValue());
		// Index 0 compares pdi2 value 1 and must be true, while index 5 compares pdi2 value 10
		// against the same path and must be false.
		assertEquals(false, results.get(5).getValue());
		
		rule = "T2.pdd2 < T1.rel13_rm.pdi3";
		pm.toIndentedStringTest(rule, rule, rule, 
				"[NAME:'T2', DOT:'.', NAME:'pdd2', WS:' ', LT:'<', WS:' ', NAME:'T1', DOT:'.', NAME:'rel13_rm', DOT:'.', NAME:'pdi3']");
		results = pm.rightTest(rule);
		assertEquals(21, results.size());
		assertEquals(true, results.get(9).getValue());
		assertEquals(true, results.get(11).getValue());
		
		// A bare property name without a type prefix is rejected as an element name, and the
		// mismatch of the comparison is then reported on the number.
		rule = "pdi2 > 10";
		pm.errorStringTest(rule, rule, rule, 
				"[NAME:'pdi2' {NOT_VALID_ELEMENT_NAME}, WS:' ', GT:'>', WS:' ', NUMBER:'10' {OPERAND_TYPES_DONT_MATCH}]");
		
		// A whole element compared with a number is a type mismatch, reported on the right
		// operand.
		rule = "T2 > 10";
		pm.errorStringTest(rule, rule, rule, 
				"[NAME:'T2', WS:' ', GT:'>', WS:' ', NUMBER:'10' {OPERAND_TYPES_DONT_MATCH}]");
		
	}
	
	@Test
	public void testEquationWithIntegerValueList() throws InvalidArgumentException, EvaluationException {
		// A context of its own, so that the property and element added below take part in
		// evaluation; it goes to the helper overloads together with null.
		EvaluationContext ctx = ElementHelper.prepareGlobalContext();
		PropertyDefinition pdiVal = new PropertyDefinition(ElementHelper.td2, "pdiVal", 
				ctx.getMmm().getType("Integer"));
		pdiVal.setValues("aa,bb,cc");
		TypedElement te = ElementHelper.tm2.loadElement(100);
		// The stored value is 1, and both rules below are expected to match it: the label "bb" as
		// well as the number 1, which fits "bb" sitting at position 1 of the zero-based list aa,
		// bb, cc.
		PropertyHandler.setFieldEntry(te, pdiVal, pdiVal.adaptValue(1));
		
		String rule = "T2.pdiVal = \"bb\"";
		pm.toIndentedStringTest(ctx, null, rule, rule, rule, 
				"[NAME:'T2', DOT:'.', NAME:'pdiVal', WS:' ', EQUALS:'=', WS:' ', TEXT:'\"bb\"']");
		List<IElement> results = pm.rightTest(ctx, null, rule);
		// 22 results: the 21 fixture elements, on which pdiVal was never set here, plus element
		// 100, which comes last.
		assertEquals(22, results.size());
		for (int i=0; i<21;i++) {
			assertEquals(false,results.get(i).getValue());
		}
		assertEquals(true, results.get(21).getValue());
		
		rule = "T2.pdiVal = 1";
		pm.toIndentedStringTest(ctx, null, rule, rule, rule, 
				"[NAME:'T2', DOT:'.', NAME:'pdiVal', WS:' ', EQUALS:'=', WS:' ', NUMBER:'1']");
		results = pm.rightTest(ctx, null, rule);
		assertEquals(22, results.size());
		for (int i=0; i<21;i++) {
			assertEquals(false,results.get(i).getValue());
		}
		assertEquals(true, results.get(21).getValue());
	}
	
	@Test
	public void testEquationWithBooleanValueList() throws InvalidArgumentException, EvaluationException {
		EvaluationContext ctx = ElementHelper.prepareGlobalContext();
		PropertyDefinition pdbVal = new PropertyDefinition(ElementHelper.td2, "pdbVal", 
				ctx.getMmm().getType("Boolean"));
		pdbVal.setValues("aa,bb");
		TypedElement tef = ElementHelper.tm2.loadElement(101);
		TypedElement tet = ElementHelper.tm2.loadElement(102);
		// The false element and the true element end up at result indices 21 and 22, in load
		// order.
		PropertyHandler.setFieldEntry(tef, pdbVal, pdbVal.adaptValue(false));
		PropertyHandler.setFieldEntry(tet, pdbVal, pdbVal.adaptValue(true));
		
		String rule = "T2.pdbVal = \"aa\"";
		pm.toIndentedStringTest(ctx, null, rule, rule, rule, 
				"[NAME:'T2', DOT:'.', NAME:'pdbVal', WS:' ', EQUALS:'=', WS:' ', TEXT:'\"aa\"']");
		List<IElement> results = pm.rightTest(ctx, null, rule);
		// The label "aa" matches all 21 fixture elements, on which pdbVal was never set, and the
		// false element; only the true element at index 22 fails.
		assertEquals(23, results.size());
		for (int i=0; i<22;i++) {
			assertEquals(true,results.get(i).getValue());
		}
		assertEquals(false, results.get(22).getValue());
		
		rule = "T2.pdbVal = \"bb\"";
		pm.toIndentedStringTest(ctx, null, rule, rule, rule, 
				"[NAME:'T2', DOT:'.', NAME:'pdbVal', WS:' ', EQUALS:'=', WS:' ', TEXT:'\"bb\"']");
		// "bb" and, below, the literal true both pick out only the true element at index 22.
		results = pm.rightTest(ctx, null, rule);
		assertEquals(23, results.size());
		for (int i=0; i<22;i++) {
			assertEquals(false,results.get(i).getValue());
		}
		assertEquals(true, results.get(22).getValue());
		
		rule = "T2.pdbVal = true";
		pm.toIndentedStringTest(ctx, null, rule, rule, rule, 
				"[NAME:'T2', DOT:'.', NAME:'pdbVal', WS:' ', EQUALS:'=', WS:' ', TRUE:'true']");
		results = pm.rightTest(ctx, null, rule);
		assertEquals(23, results.size());
		for (int i=0; i<22;i++) {
			assertEquals(false,results.get(i).getValue());
		}
		assertEquals(true, results.get(22).getValue());
	}	
	
	@Test
	public void testEquationEqualsEmptyString() throws InvalidArgumentException, EvaluationException {
		EvaluationContext ctx = ElementHelper.prepareGlobalContext();
		// Gives tes3 an explicitly empty pds2, so the empty-string comparison has a set value to
		// match.
		PropertyHandler.setFieldEntry(ElementHelper.tes3, ElementHelper.pds2,
					ElementHelper.pds2.adaptValue(""));
		
		String rule = "T2.pds2 = \"\"";
		pm.toIndentedStringTest(ctx, null, rule, rule, rule, 
				"[NAME:'T2', DOT:'.', NAME:'pds2', WS:' ', EQUALS:'=', WS:' ', TEXT:'\"\"']");
		List<IElement> results = pm.rightTest(ctx, null, rule);
		assertEquals(21, results.size());
		for (int i=0; i<6;i++) {
			assertTrue("Problem with index " + i, results.get(i).getBooleanValue());
		}
		for (int i=6; i<7;i++) {
			assertFalse("Problem with index " + i, results.get(i).getBooleanValue());
		}
		for (int i=8; i<20;i++) {
			assertTrue("Problem with index " + i, results.get(i).getBooleanValue());
		}
		
		// As a filter, the same comparison keeps the matching T2 elements themselves rather than
		// booleans: 19 remain, with tei4 at position 3 and tes3 at position 6.
		rule = "T2[pds2 = \"\"]";
		pm.toIndentedStringTest(ctx, null, rule, rule, rule, 
				"[NAME:'T2', FILTER_OPEN:'[', NAME:'pds2', WS:' ', EQUALS:'=', WS:' ', TEXT:'\"\"', FILTER_CLOSE:']']");
		results = pm.rightTest(ctx, null, rule);
		assertEquals(19, results.size());
		assertEquals(ElementHelper.tei4, results.get(3).getValue());
		assertEquals(ElementHelper.tes3, results.get(6).getValue());
	}
	
	@Test
	public void testEquationEqualsValue() throws Exception {
		EvaluationContext ctx = ElementHelper.prepareGlobalContext();
		// Components are looked up by name in the validation environment and cast; the new type TX
		// is added to the meta model before its TypeManager is fetched and elements are loaded
		// through it.
		MetaModelManager mmm = (MetaModelManager)ctx.validationCtx.env.getComponent("MetaModelManager");
		MetaModel mm = mmm.getMetaModel();
		TypeDefinition td = new TypeDefinition();
		td.setName("TX");
		mm.addType(td);
		PropertyDefinition pdt = new PropertyDefinition(td, "pdt", mm.getType("String"));
		ModelKernelManager mgr = (ModelKernelManager)ctx.validationCtx.env.getComponent("KernelManager");
		TypeManager tm1 = mgr.getTypeManager(td);
		TypedElement te1 = tm1.loadElement(101);
		// Values alternate "", "X", "", "X" over ids 101 to 104, so the filter below must return
		// the second and fourth elements, in load order.
		PropertyHandler.setFieldEntry(te1, pdt, pdt.adaptValue(""));
		TypedElement te2 = tm1.loadElement(102);
		PropertyHandler.setFieldEntry(te2, pdt, pdt.adaptValue("X"));
		TypedElement te3 = tm1.loadElement(103);
		PropertyHandler.setFieldEntry(te3, pdt, pdt.adaptValue(""));
		TypedElement te4 = tm1.loadElement(104);
		PropertyHandler.setFieldEntry(te4, pdt, pdt.adaptValue("X"));
		
		String rule = "TX[pdt = \"X\"]";
		pm.toIndentedStringTest(ctx, null, rule, rule, rule, 
				"[NAME:'TX', FILTER_OPEN:'[', NAME:'pdt', WS:' ', EQUALS:'=', WS:' ', TEXT:'\"X\"', FILTER_CLOSE:']']");
		List<IElement> results = pm.rightTest(ctx, null, rule);
		assertEquals(2, results.size());
		assertEquals(te2, results.get(0).getValue());
		assertEquals(te4, results.get(1).getValue());
	}

	@Test
	public void testEquationNotEqualsManyElements() {
		// T1[1] follows rel13_rm to three T3 elements, so the path yields three pdi3 values: 10,
		// 101 and 5.
		String rule = "T1[1].rel13_rm.pdi3";
		pm.toIndentedStringTest(rule, rule, rule, 
				"[NAME:'T1', FILTER_OPEN:'[', NUMBER:'1', FILTER_CLOSE:']', DOT:'.', NAME:'rel13_rm', DOT:'.', NAME:'pdi3']");
		List<IElement> results = pm.rightTest(rule);
		assertEquals(3, results.size());
		// The string form is the value, a colon, then the chain from the whole expression down to
		// the leaf, each link as {expression:origin} joined by <-.
		assertEquals("10: {T1[1].rel13_rm.pdi3:T1(1)} <- {rel13_rm.pdi3:T3(0)} <- {pdi3:10}", results.get(0).toString());
		assertEquals("101: {T1[1].rel13_rm.pdi3:T1(1)} <- {rel13_rm.pdi3:T3(1)} <- {pdi3:101}", results.get(1).toString());
		assertEquals("5: {T1[1].rel13_rm.pdi3:T1(1)} <- {rel13_rm.pdi3:T3(2)} <- {pdi3:5}", results.get(2).toString());
		// = yields one boolean per value, and only 101 matches.
		rule = "T1[1].rel13_rm.pdi3 = 101";
		pm.toIndentedStringTest(rule, rule, rule, 
				"[NAME:'T1', FILTER_OPEN:'[', NUMBER:'1', FILTER_CLOSE:']', DOT:'.', NAME:'rel13_rm', DOT:'.', NAME:'pdi3', WS:' ', EQUALS:'=', WS:' ', NUMBER:'101']");
		results = pm.rightTest(rule);
		assertEquals(3, results.size());
		assertFalse(results.get(0).getBooleanValue());
		assertTrue(results.get(1).getBooleanValue());
		assertFalse(results.get(2).getBooleanValue());
		// != on the same three values yields a single result: true here because none of them is 6,
		// false below because one of them is 5.
		rule = "T1[1].rel13_rm.pdi3 != 6";
		pm.toIndentedStringTest(rule, rule, rule, 
				"[NAME:'T1', FILTER_OPEN:'[', NUMBER:'1', FILTER_CLOSE:']', DOT:'.', NAME:'rel13_rm', DOT:'.', NAME:'pdi3', WS:' ', NOT_EQUALS:'!=', WS:' ', NUMBER:'6']");
		results = pm.rightTest(rule);
		assertEquals(1, results.size());
		assertTrue(results.get(0).getBooleanValue());
		rule = "T1[1].rel13_rm.pdi3 != 5";
		pm.toIndentedStringTest(rule, rule, rule, 
				"[NAME:'T1', FILTER_OPEN:'[', NUMBER:'1', FILTER_CLOSE:']', DOT:'.', NAME:'rel13_rm', DOT:'.', NAME:'pdi3', WS:' ', NOT_EQUALS:'!=', WS:' ', NUMBER:'5']");
		results = pm.rightTest(rule);
		assertEquals(1, results.size());
		assertFalse(results.get(0).getBooleanValue());
	}
	
	@Test
	public void testAdditiveWithElements() {
		// Only one result although T2 has 21 elements; it matches the first pdi2, 1: 1 + 5 - 6 + 8
		// = 8.
		String rule = "T2.pdi2 + 5 - 6 + 8";
		pm.toIndentedStringTest(rule, rule, rule, 
				"[NAME:'T2', DOT:'.', NAME:'pdi2', WS:' ', PLUS:'+', WS:' ', NUMBER:'5', WS:' ', MINUS:'-', WS:' ', NUMBER:'6', WS:' ', PLUS:'+', WS:' ', NUMBER:'8']");
		List<IElement> results = pm.rightTest(rule);
		assertEquals(1, results.size());
		assertEquals(8, results.get(0).getValue());
	
		// Once the text "5" enters, the value stays text: 1 and "5" give "15", then - 6 and + 8
		// are appended as text, giving "15-68".
		rule = "T2.pdi2 + \"5\" - 6 + 8";
		pm.toIndentedStringTest(rule, rule, rule, 
				"[NAME:'T2', DOT:'.', NAME:'pdi2', WS:' ', PLUS:'+', WS:' ', TEXT:'\"5\"', WS:' ', MINUS:'-', WS:' ', NUMBER:'6', WS:' ', PLUS:'+', WS:' ', NUMBER:'8']");
		results = pm.rightTest(rule);
		assertEquals(1, results.size());
		assertEquals("15-68", results.get(0).getValue());
		
		// With the element itself as left operand, its text form T2(0) starts the string.
		rule = "T2 + \"5\" - 6 + 8";
		pm.toIndentedStringTest(rule, rule, rule, 
				"[NAME:'T2', WS:' ', PLUS:'+', WS:' ', TEXT:'\"5\"', WS:' ', MINUS:'-', WS:' ', NUMBER:'6', WS:' ', PLUS:'+', WS:' ', NUMBER:'8']");
		results = pm.rightTest(rule);
		assertEquals("T2(0)5-68", results.get(0).getValue());
	}
	
	@Test
	public void testMultiplicative() {
		// Unary minus binds to 2; the single result -2 equals -2 times the first pdi2, 1.
		String rule = "-2 * T2.pdi2";
		pm.toIndentedStringTest(rule, rule, rule, 
				"[MINUS:'-', NUMBER:'2', WS:' ', MULT:'*', WS:' ', NAME:'T2', DOT:'.', NAME:'pdi2']");
		List<IElement> results = pm.rightTest(rule);
		assertEquals(1, results.size());
		IElement result = results.get(0);
		assertEquals(-2, result.getValue());
		
		// pdi2[5] is 10, so 10 * -2 = -20.
		rule = "T2.pdi2[5] * -2";
		pm.toIndentedStringTest(rule, rule, rule, 
				"[NAME:'T2', DOT:'.', NAME:'pdi2', FILTER_OPEN:'[', NUMBER:'5', FILTER_CLOSE:']', WS:' ', MULT:'*', WS:' ', MINUS:'-', NUMBER:'2']");
		results = pm.rightTest(rule);
		assertEquals(1, results.size());
		result = results.get(0);
		assertEquals(-20, result.getValue());
		
		// A multiplication without a left operand is flagged on the operator.
		rule = "* -2";
		pm.errorStringTest(rule, rule, rule, 
				"[MULT:'*' {DATE_OR_NUMBER_EXPECTED}, WS:' ', MINUS:'-', NUMBER:'2']");
		
		// An element is neither a number nor a date, so T2 cannot be multiplied.
		rule = "T2 * -2";
		pm.errorStringTest(rule, rule, rule, 
				"[NAME:'T2' {DATE_OR_NUMBER_EXPECTED}, WS:' ', MULT:'*', WS:' ', MINUS:'-', NUMBER:'2']");
		
	}
	
	@Test
	public void testMultiplicativeWithVector() {
		// Putting the product in brackets after the dot applies it to each T2 element, giving 21
		// results instead of one; the values pin down the fixture, e.g. T2(18) holds -5 since -2 *
		// -5 = 10.
		String rule = "T2.(-2 * pdi2)";
		pm.toIndentedStringTest(rule, rule, rule, 
				"[NAME:'T2', DOT:'.', BRACKET_OPEN:'(', MINUS:'-', NUMBER:'2', WS:' ', MULT:'*', WS:' ', NAME:'pdi2', BRACKET_CLOSE:')']");
		List<IElement> results = pm.rightTest(rule);
		assertEquals(21, results.size());
		assertEquals("[-2: {T2.(-2 * pdi2):T2(0)} <- {(-2 * pdi2):-2}, -4: {T2.(-2 * pdi2):T2(1)} <- {(-2 * pdi2):-4}, -10: {T2.(-2 * pdi2):T2(2)} <- {(-2 * pdi2):-10}, -8: {T2.(-2 * pdi2):T2(3)} <- {(-2 * pdi2):-8}, -14: {T2.(-2 * pdi2):T2(4)} <- {(-2 * pdi2):-14}, -20: {T2.(-2 * pdi2):T2(5)} <- {(-2 * pdi2):-20}, 0: {T2.(-2 * pdi2):T2(6)} <- {(-2 * pdi2):0}, 0: {T2.(-2 * pdi2):T2(7)} <- {(-2 * pdi2):0}, 0: {T2.(-2 * pdi2):T2(8)} <- {(-2 * pdi2):0}, 0: {T2.(-2 * pdi2):T2(9)} <- {(-2 * pdi2):0}, 0: {T2.(-2 * pdi2):T2(10)} <- {(-2 * pdi2):0}, 0: {T2.(-2 * pdi2):T2(11)} <- {(-2 * pdi2):0}, 0: {T2.(-2 * pdi2):T2(12)} <- {(-2 * pdi2):0}, 0: {T2.(-2 * pdi2):T2(13)} <- {(-2 * pdi2):0}, 0: {T2.(-2 * pdi2):T2(14)} <- {(-2 * pdi2):0}, 0: {T2.(-2 * pdi2):T2(15)} <- {(-2 * pdi2):0}, 0: {T2.(-2 * pdi2):T2(16)} <- {(-2 * pdi2):0}, 0: {T2.(-2 * pdi2):T2(17)} <- {(-2 * pdi2):0}, 10: {T2.(-2 * pdi2):T2(18)} <- {(-2 * pdi2):10}, 0: {T2.(-2 * pdi2):T2(19)} <- {(-2 * pdi2):0}, 0: {T2.(-2 * pdi2):T2(20)} <- {(-2 * pdi2):0}]", results.toString());
	}
	
	@Test
	public void testAdditiveMultiplicative() {
		// T2[2].pdi2 is 5 and T2[4].pdi2 is 7, so 5 * 3 + 7 = 22.
		String rule = "T2[2].pdi2 * 3 + T2[4].pdi2";
		pm.toIndentedStringTest(rule, rule, rule, 
				"[NAME:'T2', FILTER_OPEN:'[', NUMBER:'2', FILTER_CLOSE:']', DOT:'.', NAME:'pdi2', WS:' ', MULT:'*', WS:' ', NUMBER:'3', WS:' ', PLUS:'+', WS:' ', NAME:'T2', FILTER_OPEN:'[', NUMBER:'4', FILTER_CLOSE:']', DOT:'.', NAME:'pdi2']");
		List<IElement> results = pm.rightTest(rule);
		assertEquals(1, results.size());
		assertEquals(22, results.get(0).getValue());
	}	
	
	@Test
	public void testRange() {
		// Empty brackets select all 21 values; the expected analysed text passed second leaves
		// them out.
		String rule = "T2.pdi2[]";
		String analysed = "T2.pdi2";
		pm.toIndentedStringTest(rule, analysed, rule, 
				"[NAME:'T2', DOT:'.', NAME:'pdi2', FILTER_OPEN:'[', FILTER_CLOSE:']']");
		List<IElement> results = pm.rightTest(rule);
		assertEquals(21, results.size());
		
		// Index 43 lies beyond the 21 elements (0 to 20), so nothing is selected and no error is
		// raised.
		rule = "T2[43]";
		pm.toIndentedStringTest(rule, rule, rule, 
				"[NAME:'T2', FILTER_OPEN:'[', NUMBER:'43', FILTER_CLOSE:']']");
		results = pm.rightTest(rule);
		assertEquals(0, results.size());
				
		// Ranges include both ends, and an open end runs to the last or from the first index:
		// [2..] keeps indices 2 to 20, 19 values.
		rule = "T2.pdi2[2..]";
		pm.toIndentedStringTest(rule, rule, rule, 
				"[NAME:'T2', DOT:'.', NAME:'pdi2', FILTER_OPEN:'[', NUMBER:'2', RANGE:'..', FILTER_CLOSE:']']");
		results = pm.rightTest(rule);
		assertEquals(19, results.size());
		List<Integer> values = new ArrayList<Integer>();
		for (IElement result : results) {
			values.add((Integer) result.getNumberValue());
		}
		assertEquals("[5, 4, 7, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -5, 0, 0]", values.toString());
	
		rule = "T2.pdi2[..2]";
		pm.toIndentedStringTest(rule, rule, rule, 
				"[NAME:'T2', DOT:'.', NAME:'pdi2', FILTER_OPEN:'[', RANGE:'..', NUMBER:'2', FILTER_CLOSE:']']");
		results = pm.rightTest(rule);
		assertEquals(3, results.size());
		values = new ArrayList<Integer>();
		for (IElement result : results) {
			values.add((Integer) result.getNumberValue());
		}
		assertEquals("[1, 2, 5]", values.toString());
		
		rule = "T2.pdi2[2]";
		pm.toIndentedStringTest(rule, rule, rule, 
				"[NAME:'T2', DOT:'.', NAME:'pdi2', FILTER_OPEN:'[', NUMBER:'2', FILTER_CLOSE:']']");
		results = pm.rightTest(rule);
		assertEquals(1, results.size());
		assertEquals(5, results.get(0).getValue());

		rule = "T2.pdi2[2..3]";
		pm.toIndentedStringTest(rule, rule, rule, 
				"[NAME:'T2', DOT:'.', NAME:'pdi2', FILTER_OPEN:'[', NUMBER:'2', RANGE:'..', NUMBER:'3', FILTER_CLOSE:']']");
		results = pm.rightTest(rule);
		assertEquals(2, results.size());
		assertEquals(5, results.get(0).getValue());
		assertEquals(4, results.get(1).getValue());
		
		// A reversed range selects nothing.
		rule = "T2.pdi2[3..2]";
		pm.toIndentedStringTest(rule, rule, rule, 
				"[NAME:'T2', DOT:'.', NAME:'pdi2', FILTER_OPEN:'[', NUMBER:'3', RANGE:'..', NUMBER:'2', FILTER_CLOSE:']']");
		results = pm.rightTest(rule);
		assertEquals(0, results.size());

		rule = "T2.pdi2[2..2]";
		pm.toIndentedStringTest(rule, rule, rule, 
				"[NAME:'T2', DOT:'.', NAME:'pdi2', FILTER_OPEN:'[', NUMBER:'2', RANGE:'..', NUMBER:'2', FILTER_CLOSE:']']");
		results = pm.rightTest(rule);
		assertEquals(1, results.size());
		assertEquals(5, results.get(0).getValue());
		
		// The inner [2..2] evaluates to the pdi2 value 5, which then serves as the index: pdi2[5]
		// is 10.
		rule = "T2.pdi2[[2..2]]";
		pm.toIndentedStringTest(rule, rule, rule, 
				"[NAME:'T2', DOT:'.', NAME:'pdi2', FILTER_OPEN:'[', FILTER_OPEN:'[', NUMBER:'2', RANGE:'..', NUMBER:'2', FILTER_CLOSE:']', FILTER_CLOSE:']']");
		results = pm.rightTest(rule);
		assertEquals(1, results.size());
		assertEquals(10, results.get(0).getValue());		
		
		// Bounds may be expressions: 3 - 2 .. 3 + 1 is 1..4, giving 2, 5, 4, 7.
		rule = "T2.pdi2[3 - 2..3 + 1]";
		pm.toIndentedStringTest(rule, rule, rule, 
				"[NAME:'T2', DOT:'.', NAME:'pdi2', FILTER_OPEN:'[', NUMBER:'3', WS:' ', MINUS:'-', WS:' ', NUMBER:'2', RANGE:'..', NUMBER:'3', WS:' ', PLUS:'+', WS:' ', NUMBER:'1', FILTER_CLOSE:']']");
		results = pm.rightTest(rule);
		assertEquals(4, results.size());
		values = new ArrayList<Integer>();
		for (IElement result : results) {
			values.add((Integer) result.getNumberValue());
		}
		assertEquals("[2, 5, 4, 7]", values.toString());
		
		// The bracketed range yields the single value 5 at index 2, so 5 + 5 = 10.
		rule = "5 + (T2.pdi2[2..2])";
		pm.toIndentedStringTest(rule, rule, rule, 
				"[NUMBER:'5', WS:' ', PLUS:'+', WS:' ', BRACKET_OPEN:'(', NAME:'T2', DOT:'.', NAME:'pdi2', FILTER_OPEN:'[', NUMBER:'2', RANGE:'..', NUMBER:'2', FILTER_CLOSE:']', BRACKET_CLOSE:')']");
		results = pm.rightTest(rule);
		assertEquals(10, results.get(0).getValue());
		
		// Single-element ranges combine like plain values: 5 at index 2 plus 4 at index 3 gives 9.
		rule = "T2.pdi2[2..2] + T2.pdi2[3..3]";
		pm.toIndentedStringTest(rule, rule, rule, 
				"[NAME:'T2', DOT:'.', NAME:'pdi2', FILTER_OPEN:'[', NUMBER:'2', RANGE:'..', NUMBER:'2', FILTER_CLOSE:']', WS:' ', PLUS:'+', WS:' ', NAME:'T2', DOT:'.', NAME:'pdi2', FILTER_OPEN:'[', NUMBER:'3', RANGE:'..', NUMBER:'3', FILTER_CLOSE:']']");
		results = pm.rightTest(rule);
		assertEquals(1, results.size());
		assertEquals(9, results.get(0).getValue());
		
		// Both sides are ranges, yet one result comes back; 20 equals 5 * 4, the first value of
		// each range.
		rule = "T2.pdi2[2..3] * T2.pdi2[3..7]";
		pm.toIndentedStringTest(rule, rule, rule, 
				"[NAME:'T2', DOT:'.', NAME:'pdi2', FILTER_OPEN:'[', NUMBER:'2', RANGE:'..', NUMBER:'3', FILTER_CLOSE:']', WS:' ', MULT:'*', WS:' ', NAME:'T2', DOT:'.', NAME:'pdi2', FILTER_OPEN:'[', NUMBER:'3', RANGE:'..', NUMBER:'7', FILTER_CLOSE:']']");
		results = pm.rightTest(rule);
		assertEquals(1, results.size());
		assertEquals(20, results.get(0).getValue());
		
		// A comma list picks separate indices: 1 and 3 give 2 and 4.
		rule = "T2.pdi2[1, 3]";
		pm.toIndentedStringTest(rule, rule, rule, 
				"[NAME:'T2', DOT:'.', NAME:'pdi2', FILTER_OPEN:'[', NUMBER:'1', COMMA:',', WS:' ', NUMBER:'3', FILTER_CLOSE:']']");
		results = pm.rightTest(rule);
		assertEquals(2, results.size());
		assertEquals(2, results.get(0).getValue());
		assertEquals(4, results.get(1).getValue());
				
		// Inside the filter pdi2[0] evaluates to 1, so the filter acts as [1, 3] and the pdi2
		// values are again 2 and 4.
		rule = "T2[pdi2[0], 3].pdi2";
		pm.toIndentedStringTest(rule, rule, rule, 
				"[NAME:'T2', FILTER_OPEN:'[', NAME:'pdi2', FILTER_OPEN:'[', NUMBER:'0', FILTER_CLOSE:']', COMMA:',', WS:' ', NUMBER:'3', FILTER_CLOSE:']', DOT:'.', NAME:'pdi2']");
		results = pm.rightTest(rule);
		assertEquals(2, results.size());
		assertEquals(2, results.get(0).getValue());
		assertEquals(4, results.get(1).getValue());
				
		// A range needs at least one bound; both the filter and the missing integer are reported.
		rule = "T2[..]";
		pm.errorStringTest(rule, rule, rule, 
				"[NAME:'T2', FILTER_OPEN:'[' {NOT_VALID_FILTER}, RANGE:'..' {INTEGER_EXPECTED}, FILTER_CLOSE:']']");
		
		// An unknown name inside an index list is reported on that token.
		rule = "T2.pdi2[1, a]";
		pm.errorStringTest(rule, rule, rule, 
				"[NAME:'T2', DOT:'.', NAME:'pdi2', FILTER_OPEN:'[', NUMBER:'1', COMMA:',', WS:' ', NAME:'a' {NOT_VALID_ELEMENT_NAME}, FILTER_CLOSE:']']");
		
	}

	

}
