/*
 * Checks end to end that rule expressions mixing functions, filters, arithmetic, dates and
 * conditions tokenize and evaluate to the expected values over the fixture types T1 and T2. Each
 * test passes rule strings to the helper in pm. toIndentedStringTest compares the rule's rendering
 * with an expected token list. rightTest returns the evaluated result elements, and
 * errorValidationTest expects the listed validation errors. Several expected numbers follow from
 * each other, so a change to the T2 fixture data shifts many assertions at once.
 */
package de.evbenia.model.evaluation;

import static org.junit.Assert.assertEquals;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class TestMixedExpressions {
	
	/**
	 * JUnit 4 creates a new instance of the test class for each test method, so every test gets
	 * its own helper and no state carries between tests.
	 */
	ParametricTestHelper pm = new ParametricTestHelper();
		
	@Test
	public void testMap() {
		// map keeps one result per T2 element, 21 in all, and picks the second argument where the
		// condition holds, else the third.
		String rule = "T2.map(pdd2 < 3, \"cool\", 10.3)";
		pm.toIndentedStringTest(rule, rule, rule, 
				"[NAME:'T2', DOT:'.', FUNCTION:'map(', NAME:'pdd2', WS:' ', LT:'<', WS:' ', NUMBER:'3', COMMA:',', WS:' ', TEXT:'\"cool\"', COMMA:',', WS:' ', DECIMAL:'10.3', BRACKET_CLOSE:')']");
		List<IElement> results = pm.rightTest(rule);
		assertEquals(21, results.size());
		// List toString shows text results quoted. Indices 10 to 12 have pdd2 of 612.4, 6.0 and
		// 481872.0, so they fail "< 3" and take 10.3.
		assertEquals("[\"cool\", \"cool\", \"cool\", \"cool\", \"cool\", \"cool\", \"cool\", \"cool\", \"cool\", \"cool\", 10.3, 10.3, 10.3, \"cool\", \"cool\", \"cool\", \"cool\", \"cool\", \"cool\", \"cool\", \"cool\"]", results.toString());
		rule = "T2.map(pds2 >..< \"S1\", \"cool\", T2.pdd2)";
		pm.toIndentedStringTest(rule, rule, rule, 
				"[NAME:'T2', DOT:'.', FUNCTION:'map(', NAME:'pds2', WS:' ', CONTAINS:'>..<', WS:' ', TEXT:'\"S1\"', COMMA:',', WS:' ', TEXT:'\"cool\"', COMMA:',', WS:' ', NAME:'T2', DOT:'.', NAME:'pdd2', BRACKET_CLOSE:')']");
		results = pm.rightTest(rule);
		assertEquals(21, results.size());
		List<Object> values = new ArrayList<>();
		for (IElement result:results) {
			// getValue unwraps each element, so text shows as cool without quotes and the else
			// branch yields the raw pdd2 double.
			values.add(result.getValue());
		}
		// Only index 6 has a pds2 containing "S1". Every other element falls back to its own pdd2
		// value.
		assertEquals("[0.0, 0.0, 0.0, 0.0, 0.0, 0.0, cool, 0.0, 0.0, 0.5, 612.4, 6.0, 481872.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, -8.3, 0.0]", values.toString());
		rule = "T2.map(pds2 >..< \"S1\" | pds2 >..< \"S2\", \"cool\", T2.pdd2)";
		pm.toIndentedStringTest(rule, rule, rule, 
				"[NAME:'T2', DOT:'.', FUNCTION:'map(', NAME:'pds2', WS:' ', CONTAINS:'>..<', WS:' ', TEXT:'\"S1\"', WS:' ', OR:'|', WS:' ', NAME:'pds2', WS:' ', CONTAINS:'>..<', WS:' ', TEXT:'\"S2\"', COMMA:',', WS:' ', TEXT:'\"cool\"', COMMA:',', WS:' ', NAME:'T2', DOT:'.', NAME:'pdd2', BRACKET_CLOSE:')']");
		results = pm.rightTest(rule);
		assertEquals(21, results.size());
		values = new ArrayList<>();
		for (IElement result:results) {
			values.add(result.getValue());
		}
		// The OR adds index 8, whose pds2 contains "S2", so it now shows cool as well.
		assertEquals("[0.0, 0.0, 0.0, 0.0, 0.0, 0.0, cool, 0.0, cool, 0.5, 612.4, 6.0, 481872.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, -8.3, 0.0]", values.toString());
		rule = "T2.map(pdb2, \"cool\", this())";
		pm.toIndentedStringTest(rule, rule, rule, 
				"[NAME:'T2', DOT:'.', FUNCTION:'map(', NAME:'pdb2', COMMA:',', WS:' ', TEXT:'\"cool\"', COMMA:',', WS:' ', FUNCTION:'this(', BRACKET_CLOSE:')', BRACKET_CLOSE:')']");
		results = pm.rightTest(rule);
		assertEquals(21, results.size());
		values = new ArrayList<>();
		for (IElement result:results) {
			values.add(result.getValue());
		}
		// A bare boolean property acts as the condition. Only index 13 is true, and this() returns
		// the element itself, printed as T2(i).
		assertEquals("[T2(0), T2(1), T2(2), T2(3), T2(4), T2(5), T2(6), T2(7), T2(8), T2(9), T2(10), T2(11), T2(12), cool, T2(14), T2(15), T2(16), T2(17), T2(18), T2(19), T2(20)]", values.toString());
		// Repeats the second rule and expects the same output, so an earlier evaluation must not
		// change a later one.
		rule = "T2.map(pds2 >..< \"S1\", \"cool\", T2.pdd2)";
		pm.toIndentedStringTest(rule, rule, rule, 
				"[NAME:'T2', DOT:'.', FUNCTION:'map(', NAME:'pds2', WS:' ', CONTAINS:'>..<', WS:' ', TEXT:'\"S1\"', COMMA:',', WS:' ', TEXT:'\"cool\"', COMMA:',', WS:' ', NAME:'T2', DOT:'.', NAME:'pdd2', BRACKET_CLOSE:')']");
		results = pm.rightTest(rule);
		assertEquals(21, results.size());
		values = new ArrayList<>();
		for (IElement result:results) {
			values.add(result.getValue());
		}
		assertEquals("[0.0, 0.0, 0.0, 0.0, 0.0, 0.0, cool, 0.0, 0.0, 0.5, 612.4, 6.0, 481872.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, -8.3, 0.0]", values.toString());
		rule = "if(T2.pdd2 < 3, \"cool\", 10.3)";
		pm.toIndentedStringTest(rule, rule, rule, 
				"[FUNCTION:'if(', NAME:'T2', DOT:'.', NAME:'pdd2', WS:' ', LT:'<', WS:' ', NUMBER:'3', COMMA:',', WS:' ', TEXT:'\"cool\"', COMMA:',', WS:' ', DECIMAL:'10.3', BRACKET_CLOSE:')']");
		results = pm.rightTest(rule);
		// if over a whole property collapses to one result, unlike map, which yields one result
		// per element.
		assertEquals(1, results.size());
		assertEquals("cool", results.get(0).getValue());
		rule = "if(T2.pds2 >..< \"S1\", \"cool\", T2.pdd2)";
		pm.toIndentedStringTest(rule, rule, rule, 
				"[FUNCTION:'if(', NAME:'T2', DOT:'.', NAME:'pds2', WS:' ', CONTAINS:'>..<', WS:' ', TEXT:'\"S1\"', COMMA:',', WS:' ', TEXT:'\"cool\"', COMMA:',', WS:' ', NAME:'T2', DOT:'.', NAME:'pdd2', BRACKET_CLOSE:')']");
		results = pm.rightTest(rule);
		assertEquals(1, results.size());
		assertEquals("cool",results.get(0).getValue());
	}
	
	@Test
	public void testBrackets() {
		String rule = "T1[has(rel13_rm) & (rel13_rm.pdi3 = 10 | rel13_rm.pdi3 = 8)].size()";
		pm.toIndentedStringTest(rule, rule, rule, 
				"[NAME:'T1', FILTER_OPEN:'[', FUNCTION:'has(', NAME:'rel13_rm', BRACKET_CLOSE:')', WS:' ', AND:'&', WS:' ', BRACKET_OPEN:'(', NAME:'rel13_rm', DOT:'.', NAME:'pdi3', WS:' ', EQUALS:'=', WS:' ', NUMBER:'10', WS:' ', OR:'|', WS:' ', NAME:'rel13_rm', DOT:'.', NAME:'pdi3', WS:' ', EQUALS:'=', WS:' ', NUMBER:'8', BRACKET_CLOSE:')', FILTER_CLOSE:']', DOT:'.', FUNCTION:'size(', BRACKET_CLOSE:')']");
		List<IElement> results = pm.rightTest(rule);
		assertEquals(1, results.size());
		// The bracketed OR is evaluated as a group inside the filter. Two T1 elements have a
		// rel13_rm whose pdi3 is 10 or 8.
		assertEquals(2, results.get(0).getValue());
	}
	
	@Test
	public void testBrackets2() {
		String rule = "T1[has(rel13_rm) & (rel13_rm.pdi3 = 10 | rel13_rm.pdi3 = 8 & 4 = 4) | empty(rel13_rm)].size()";
		pm.toIndentedStringTest(rule, rule, rule, 
				"[NAME:'T1', FILTER_OPEN:'[', FUNCTION:'has(', NAME:'rel13_rm', BRACKET_CLOSE:')', WS:' ', AND:'&', WS:' ', BRACKET_OPEN:'(', NAME:'rel13_rm', DOT:'.', NAME:'pdi3', WS:' ', EQUALS:'=', WS:' ', NUMBER:'10', WS:' ', OR:'|', WS:' ', NAME:'rel13_rm', DOT:'.', NAME:'pdi3', WS:' ', EQUALS:'=', WS:' ', NUMBER:'8', WS:' ', AND:'&', WS:' ', NUMBER:'4', WS:' ', EQUALS:'=', WS:' ', NUMBER:'4', BRACKET_CLOSE:')', WS:' ', OR:'|', WS:' ', FUNCTION:'empty(', NAME:'rel13_rm', BRACKET_CLOSE:')', FILTER_CLOSE:']', DOT:'.', FUNCTION:'size(', BRACKET_CLOSE:')']");
		List<IElement> results = pm.rightTest(rule);
		assertEquals(1, results.size());
		// "4 = 4" is always true, and the added "| empty(rel13_rm)" admits one more T1 element,
		// raising the count from 2 to 3.
		assertEquals(3, results.get(0).getValue());
	}

	@Test
	public void testSum() {
		List<IElement> results = pm.rightTest("round(sum(T2.pdd2, T2.pdi2, 3),2)");
		// Given the pdi2 total of 24 shown below, pdd2 must sum to 482482.6, which matches the
		// nonzero values in testMap: 0.5 + 612.4 + 6.0 + 481872.0 - 8.3. Adding 24 and 3 gives
		// 482509.6.
		assertEquals(482509.6d, results.get(0).getValue());
		results = pm.rightTest("round(sum(T2.pdd2, T2.pdi2, 3,1),2)");
		assertEquals(482510.6d, results.get(0).getValue());
		results = pm.rightTest("round(sum(T2.pdd2, T2.pdi2, 3,toNumber(\"1\")),2)");
		assertEquals(482510.6d, results.get(0).getValue());
		results = pm.rightTest("round(sum(T2.pdd2, T2.pdi2, 3,toNumber(\"1.3\")),2)");
		// Each added argument adds directly to the 482509.6 base: plus 1 gives 482510.6, and plus
		// 1.3 gives 482510.9. toNumber parses text into a number first.
		assertEquals(482510.9d, results.get(0).getValue());
		results = pm.rightTest("T2.pdi2.sum()*5");
		assertEquals(1, results.size());
		// The sum of pdi2 over all T2 is 24, and 24 * 5 = 120.
		assertEquals(120, results.get(0).getValue());
	}
	
	@Test
	public void testTime() {
		List<IElement> results = pm.rightTest("date(2012,03,18)-date(2012,03,15)");
		// Subtracting dates gives a whole number of days: 18 - 15 = 3.
		assertEquals(3, results.get(0).getValue());
		results = pm.rightTest("today()+3");
		Date res = (Date)results.get(0).getValue();
		Calendar cal = Calendar.getInstance();
		// set leaves the milliseconds field unchanged, so this midnight may be off by up to 999
		// ms. That is why the comparison below allows a gap of under 1000 ms.
		cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),0,0,0);
		// Adds 3 days in milliseconds: 3 * 86,400,000.
		Date expected = new Date(cal.getTime().getTime()+3*24*60*60*1000);
		Assert.assertTrue(Math.abs(expected.getTime()-res.getTime())<1000);
		results = pm.rightTest("date(2012,03,15)+3");
		// Adding a number to a date moves it by that many days.
		assertEquals("18.03.2012", new SimpleDateFormat("dd.MM.yyyy").format((Date)results.get(0).getValue()));
	}

	@Test
	public void testAverageMix() {
		List<IElement> results = pm.rightTest("average(sum(T2[11].pdd2, T2[3].pdi2, 3),2)");
		assertEquals(1, results.size());
		// T2[11].pdd2 is 6.0 and T2[3].pdi2 is 4, so the sum is 6 + 4 + 3 = 13, and the average of
		// 13 and 2 is 7.5.
		assertEquals(7.5d, results.get(0).getNumberValue());
		// The extra closing bracket gives NOT_VALID_TEXT.
		pm.errorValidationTest("average(cube(T2[10].pdd2)/T2[2].pdi2),2)", ValidationError.NOT_VALID_TEXT);
		results = pm.rightTest("average(cube(T2[11].pdd2/T2[3].pdi2),2)");
		assertEquals(1, results.size());
		// cube(6 / 4) = 1.5^3 = 3.375, and (3.375 + 2) / 2 = 2.6875.
		assertEquals(2.6875d, results.get(0).getNumberValue());
		// A doubled slash reports both a missing operand and an invalid operator.
		pm.errorValidationTest("average(cube(T2[11].pdd2//T2[3].pdi2),2)", ValidationError.OPERAND_EXPECTED, ValidationError.NOT_VALID_OPERATOR);
		results = pm.rightTest("last(T2.pdi2)");
		assertEquals(1, results.size());
		// The last T2 element has pdi2 0, which the next three rules build on: 0 + 2, 0 * 2, and 0
		// being divisible by 3.
		assertEquals(0, results.get(0).getNumberValue());
		results = pm.rightTest("last(T2.pdi2)+2");
		assertEquals(1, results.size());
		assertEquals(2, results.get(0).getNumberValue());
		results = pm.rightTest("last(T2.pdi2)*2");
		assertEquals(1, results.size());
		assertEquals(0, results.get(0).getNumberValue());
		results = pm.rightTest("divisible(last(T2.pdi2),3)");
		assertEquals(1, results.size());
		assertEquals(true, results.get(0).getBooleanValue());
		results = pm.rightTest("average(date(2012,03,25)-date(2012,03,20),15)");
		assertEquals(1, results.size());
		// The date difference is 5 days, and (5 + 15) / 2 = 10.
		assertEquals(10, results.get(0).getNumberValue());
		results = pm.rightTest("average(last(T2.pdi2)*T2.pdi2,2)");
		assertEquals(1, results.size());
		assertEquals(1, results.get(0).getNumberValue());
		results = pm.rightTest("average(last(T2.pdi2),T2[11].pdd2)");
		assertEquals(1, results.size());
		// (0 + 6.0) / 2 = 3.
		assertEquals(3, results.get(0).getNumberValue());
		results = pm.rightTest("average(if(T2[4].pdi2<3,T2[11].pdd2,T2[2].pdi2),10)");
		assertEquals(1, results.size());
		// For the average to be 7.5 with 10, the if must yield 5, that is T2[2].pdi2. So
		// T2[4].pdi2 is not below 3 and the else branch is taken.
		assertEquals(7.5d, results.get(0).getNumberValue());
		results = pm.rightTest("average(max(T2.pdi2),min(T2.pdi2))");
		assertEquals(1, results.size());
		assertEquals(2.5, results.get(0).getNumberValue());
		results = pm.rightTest("T2.average(max(pdi2),min(pdi2))");
		// Called on T2, average gives one result per element. Index 2 expects 5.
		assertEquals(21, results.size());
		assertEquals(5, results.get(2).getNumberValue());
		results = pm.rightTest("average(5,5)");
		assertEquals(1, results.size());
		assertEquals(5, results.get(0).getNumberValue());
		results = pm.rightTest("T2[2].average(max(pdi2),pdi2)");
		assertEquals(1, results.size());
		assertEquals(5, results.get(0).getNumberValue());
		results = pm.rightTest("T2.average(max(pdi2),pdi2)");
		assertEquals(21, results.size());
		assertEquals(1, results.get(0).getNumberValue());
		assertEquals(5, results.get(2).getNumberValue());			
		// T2 has 21 elements, so the index is 21 - 18 = 3, and T2[3].pdi2 is 4.
		results = pm.rightTest("T2[size(allElements(T2))-18].pdi2");
		assertEquals(1, results.size());
		assertEquals(4, results.get(0).getValue());
		results = pm.rightTest("T2[size(allElements(T2))+9].pdi2");
		// Index 30 lies past the last element, 20, so the result is empty rather than an error.
		// T2[23] below is the same case.
		assertEquals(0, results.size());
		results = pm.rightTest("T2.last().pdi2");
		assertEquals(1, results.size());
		assertEquals(0, results.get(0).getValue());
		results = pm.rightTest("T2[23].pdi2");
		assertEquals(0, results.size());
		results = pm.rightTest("average(T2[2].pdi2,T2[3].pdi2");
		assertEquals(1, results.size());
		// T2[2].pdi2 is 5 and T2[3].pdi2 is 4, so the average is 4.5. The next rule reaches index
		// 3 through the size expression instead.
		assertEquals(4.5, results.get(0).getValue());
		results = pm.rightTest("average(T2[size(allElements(T2))-18].pdi2,T2[2].pdi2");
		assertEquals(1, results.size());
		assertEquals(4.5, results.get(0).getValue());
	}
	
	@Test
	public void testDivisible() {
		List<IElement> results = null;
		results = pm.rightTest("divisible(5, 3)");
		assertEquals(1, results.size());
		assertEquals(false, results.get(0).getValue());
		results = pm.rightTest("divisible(sum(T2[4].pdi2,4), 3)");
		assertEquals(1, results.size());
		assertEquals(false, results.get(0).getValue());
		// The first pdi2 is not even, while the last pdi2 is 0, which is divisible by 2.
		results = pm.rightTest("divisible(T2.pdi2.first(), 2)");
		assertEquals(1, results.size());
		assertEquals(false, results.get(0).getValue());
		results = pm.rightTest("divisible(T2.pdi2.last(), 2)");
		assertEquals(1, results.size());
		assertEquals(true, results.get(0).getValue());
		results = pm.rightTest("divisible(cube(T2[2].pdi2), 3)");
		assertEquals(1, results.size());
		// T2[2].pdi2 is 5, and 125 is not divisible by 3. In the next rule, T2[3].pdi2 is 4, and
		// 64 is divisible by 2.
		assertEquals(false, results.get(0).getValue());
		results = pm.rightTest("divisible(cube(T2[3].pdi2), 2)");
		assertEquals(1, results.size());
		assertEquals(true, results.get(0).getValue());
	}
	
	@Test
	public void testHas() {
		List<IElement> results = null;
		results = pm.rightTest("map(T2.has(pdk2),7,2)");
		assertEquals(21, results.size());
		// Only indices 15 and 17 have a pdk2 value and map to 7. All others map to 2.
		assertEquals("[2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 7, 2, 7, 2, 2, 2]", results.toString());
	}

	@Test
	public void testNot() {
		List<IElement> results = null;
		results = pm.rightTest("map(T2.not(pdi2>7),7,2)");
		assertEquals(1, results.size());
		// Here map over the not expression gives a single result, unlike the per-element list in
		// testHas.
		assertEquals(2, results.get(0).getValue());
	}
	
	@Test
	public void testMax() {
		List<IElement> results = null;
		results = pm.rightTest("max(T2[2..4].pdi2");
		assertEquals(1, results.size());
		// Indices 2 to 4 form an inclusive range over T2, and the largest pdi2 among them is 7.
		assertEquals(7, results.get(0).getValue());
		results = pm.rightTest("sum(T2[1].pdi2,1)");
		assertEquals(1, results.size());
		// T2[1].pdi2 is 2, so the sum is 3, and 3 * 3 below is 9.
		assertEquals(3, results.get(0).getValue());
		results = pm.rightTest("sum(T2[1].pdi2,1)*3");
		assertEquals(1, results.size());
		assertEquals(9, results.get(0).getValue());
		results = pm.rightTest("max(T2[sum(T2[1].pdi2,1)..5].pdi2");
		assertEquals(1, results.size());
		// The range's lower bound comes from an expression: sum(...) = 3 gives T2[3..5].
		assertEquals(10, results.get(0).getValue());
		results = pm.rightTest("max(T2[sum(T2[1].pdi2,1)*3..20].pdi2");
		assertEquals(1, results.size());
		// A computed bound of 9 gives T2[9..20], whose maximum pdi2 is also 10.
		assertEquals(10, results.get(0).getValue());
	}
}
