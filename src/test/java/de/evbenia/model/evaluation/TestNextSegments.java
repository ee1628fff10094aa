/*
 * Tests the evaluation of rule expressions that step from a type to its properties, relations,
 * functions and filters. Each test first passes a rule string to
 * ParametricTestHelper.toIndentedStringTest along with a list of the tokens the rule should yield.
 * It then evaluates the rule with rightTest and checks the count and values of the results, which
 * come from the fixtures in ElementHelper. T1 has four elements and T2 has twenty-one. The last
 * test feeds an earlier result back in as the context for a second rule.
 */
package de.evbenia.model.evaluation;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class TestNextSegments {
    /**
     * JUnit 4 creates a new test-class instance for each test method, so every test gets its own
     * helper and no helper state carries over between tests.
     */
    ParametricTestHelper pm = new ParametricTestHelper();

    @Test
    public void testSinglePath() {
        String rule = "T1.pds1";
        // The rule is passed three times, then followed by the expected token list. It separates
        // names from dots, with no whitespace tokens.
        pm.toIndentedStringTest(rule, rule,rule,"[NAME:'T1', DOT:'.', NAME:'pds1']");

        List<IElement> results = pm.rightTest(rule);

        // There is one result per T1 element. In order, their pds1 values run from string2 to
        // string5.
        Assert.assertEquals(4, results.size());

        Assert.assertEquals("string2", results.get(0).getValue());
        Assert.assertEquals("string3", results.get(1).getValue());
        Assert.assertEquals("string4", results.get(2).getValue());
        Assert.assertEquals("string5", results.get(3).getValue());
    }

    @Test
    public void testCascadedPath() {
        String rule = "T1.rel13_rm.pdi3";
        pm.toIndentedStringTest(rule, rule,rule,"[NAME:'T1', DOT:'.', NAME:'rel13_rm', DOT:'.', NAME:'pdi3']");

        List<? extends IElement> results = pm.rightTest(rule);

        // The relation fans the four T1 elements out to twelve related elements, and pdi3 is read
        // from each one. The order below is the order in which the relation yields them.
        Assert.assertEquals(12, results.size());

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
        Assert.assertEquals(0, results.get(10).getValue());
        Assert.assertEquals(80, results.get(11).getValue());
    }

    @Test
    public void testNextInBrackets() {
        String rule =  "rel12_so.(pdi2)";
        // This overload takes ElementHelper.td1 as an extra first argument. The rule is only run
        // through toIndentedStringTest and no results are checked for it.
        pm.toIndentedStringTest(ElementHelper.td1,rule, rule, rule,"[NAME:'rel12_so', DOT:'.', BRACKET_OPEN:'(', NAME:'pdi2', BRACKET_CLOSE:')']");

        rule =  "T1.rel13_rm.(pdi3)";
        pm.toIndentedStringTest(rule,rule, rule, "[NAME:'T1', DOT:'.', NAME:'rel13_rm', DOT:'.', BRACKET_OPEN:'(', NAME:'pdi3', BRACKET_CLOSE:')']");

        // Putting the last name in brackets gives the same 12 results as the unbracketed rule in
        // testCascadedPath.
        List<? extends IElement> results = pm.rightTest(rule);

        Assert.assertEquals(12, results.size());

        Assert.assertEquals(10, results.get(0).getValue());

        rule = "rel12_so.(pdi2, pdd2)";
        pm.toIndentedStringTest(ElementHelper.td1,rule , rule, rule, "[NAME:'rel12_so', DOT:'.', BRACKET_OPEN:'(', NAME:'pdi2', COMMA:',', WS:' ', NAME:'pdd2', BRACKET_CLOSE:')']");

        rule =  "T2.(pdi2, pdd2)";
        pm.toIndentedStringTest(rule, rule, rule,"[NAME:'T2', DOT:'.', BRACKET_OPEN:'(', NAME:'pdi2', COMMA:',', WS:' ', NAME:'pdd2', BRACKET_CLOSE:')']");

        results = pm.rightTest(rule);

        // There are 21 T2 elements times two names, giving 42 results. Every pdi2 value comes
        // first, at indices 0 to 20, and then every pdd2 value, at 21 to 41.
        Assert.assertEquals(42, results.size());

        Assert.assertEquals(1, results.get(0).getValue());
        Assert.assertEquals(2, results.get(1).getValue());

        Assert.assertEquals(10, results.get(5).getValue());

        // Index 21 is pdd2 of T2(0). Its 0.0 plus pdi2 1 gives the 1.0 sum that
        // testCascadeWithOperation expects for T2(0).
        Assert.assertEquals(0.0, results.get(21).getValue());

        // Index 30 is 21 + 9, so it is pdd2 of T2(9), and index 31 is pdd2 of T2(10). These match
        // the sums 0.5 and 612.4 in testCascadeWithOperation.
        Assert.assertEquals(0.5, results.get(30).getValue());
        Assert.assertEquals(612.4, results.get(31).getValue());

        rule =  "T1.(rel13_rm).pdi3";
        pm.toIndentedStringTest(rule,rule, rule, "[NAME:'T1', DOT:'.', BRACKET_OPEN:'(', NAME:'rel13_rm', BRACKET_CLOSE:')', DOT:'.', NAME:'pdi3']");

        results = pm.rightTest(rule);

        Assert.assertEquals(12, results.size());

        Assert.assertEquals(10, results.get(0).getValue());

        rule =  "T1.(ascending()).pdi1";
        // The FUNCTION token includes its own opening bracket. That is why two BRACKET_CLOSE
        // tokens follow it.
        pm.toIndentedStringTest(rule,rule, rule, "[NAME:'T1', DOT:'.', BRACKET_OPEN:'(', FUNCTION:'ascending(', BRACKET_CLOSE:')', BRACKET_CLOSE:')', DOT:'.', NAME:'pdi1']");

        results = pm.rightTest(rule);

        // Applying ascending() inside the brackets keeps all four T1 elements.
        Assert.assertEquals(4, results.size());

        rule =  "T2.(rel21_ro.rel13_sm).pdi3";
        // The last two rules are only checked with toIndentedStringTest and are never evaluated.
        pm.toIndentedStringTest(rule,rule, rule, "[NAME:'T2', DOT:'.', BRACKET_OPEN:'(', NAME:'rel21_ro', DOT:'.', NAME:'rel13_sm', BRACKET_CLOSE:')', DOT:'.', NAME:'pdi3']");

        rule =  "T1.(ascending(pdi1)).rel12_so";
        pm.toIndentedStringTest(rule,rule, rule, "[NAME:'T1', DOT:'.', BRACKET_OPEN:'(', FUNCTION:'ascending(', NAME:'pdi1', BRACKET_CLOSE:')', BRACKET_CLOSE:')', DOT:'.', NAME:'rel12_so']");
    }

    @Test
    public void testTrueBooleanFilter() {
        String rule = "T1[1 + 2 = 3]";
        pm.toIndentedStringTest(rule, rule, rule,"[NAME:'T1', FILTER_OPEN:'[', NUMBER:'1', WS:' ', PLUS:'+', WS:' ', NUMBER:'2', WS:' ', EQUALS:'=', WS:' ', NUMBER:'3', FILTER_CLOSE:']']");

        List<IElement> results = pm.rightTest(rule);

        // The filter holds for every element, so all four T1 elements pass unchanged and keep
        // their fixture order.
        Assert.assertEquals(4, results.size());

        Assert.assertEquals(ElementHelper.te1, results.get(0).getValue());
        Assert.assertEquals(ElementHelper.tes1_1, results.get(1).getValue());
        Assert.assertEquals(ElementHelper.tes1_2, results.get(2).getValue());
        Assert.assertEquals(ElementHelper.tes1_3, results.get(3).getValue());
    }

    @Test
    public void testFalseBooleanFilter() {
        List<IElement> results = pm.rightTest("T1[1+2=4]");

        // 1+2=4 is false for every element, so the filter drops all of them.
        Assert.assertTrue(results.isEmpty());
    }

    @Test
    public void testRangeFilter() {
        String rule = "T2[2].pdi2";
        pm.toIndentedStringTest(rule ,rule,rule, "[NAME:'T2', FILTER_OPEN:'[', NUMBER:'2', FILTER_CLOSE:']', DOT:'.', NAME:'pdi2']");

        List<? extends IElement> results = pm.rightTest(rule);

        // A number inside the filter brackets picks out a single T2 element instead of testing a
        // condition. Its pdi2 is 5.
        Assert.assertEquals(1, results.size());

        Assert.assertEquals(5, results.get(0).getValue());
    }

    @Test
    public void testFilter() {
        String rule = "T1[rel13_rm.pdi3 = 7]";

        pm.toIndentedStringTest(rule,rule, rule, "[NAME:'T1', FILTER_OPEN:'[', NAME:'rel13_rm', DOT:'.', NAME:'pdi3', WS:' ', EQUALS:'=', WS:' ', NUMBER:'7', FILTER_CLOSE:']']");

        List<? extends IElement> results = pm.rightTest(rule);
        Assert.assertEquals(1, results.size());
        // Only tes1_2 has a related element whose pdi3 equals 7.
        Assert.assertEquals(ElementHelper.tes1_2, results.get(0).getValue());

        rule = "T1[pds1 = \"string2\" | rel13_rm.pdi3 = 7]";
        pm.toIndentedStringTest(rule, rule, rule, "[NAME:'T1', FILTER_OPEN:'[', NAME:'pds1', WS:' ', EQUALS:'=', WS:' ', TEXT:'\"string2\"', WS:' ', OR:'|', WS:' ', NAME:'rel13_rm', DOT:'.', NAME:'pdi3', WS:' ', EQUALS:'=', WS:' ', NUMBER:'7', FILTER_CLOSE:']']");

        results = pm.rightTest(rule);
        // te1 passes the first clause, since its pds1 is string2 according to testSinglePath.
        // tes1_2 passes the second clause. The OR keeps each element only once.
        Assert.assertEquals(2, results.size());
        Assert.assertEquals(ElementHelper.te1, results.get(0).getValue());
        Assert.assertEquals(ElementHelper.tes1_2, results.get(1).getValue());
    }

    @Test
    public void testCascadeWithFunction() {
        // The context is built here and passed in explicitly, because the second evaluation
        // further down reuses it.
        EvaluationContext ctx = ElementHelper.prepareGlobalContext();

        // A null second argument means evaluation starts from the rule's type rather than from an
        // earlier result.
        List<IElement> results = pm.rightTest(ctx, null, "T2.pdk2.ascending().pdk2");

        Assert.assertEquals(1, results.size());

        EvaluationResultSegment element = (EvaluationResultSegment) results.get(0);

        // The string lists the segments from outermost to innermost: T2(15) for the whole rule,
        // T2(17) after ascending().pdk2, and T2(20) for the first pdk2. So the grandparent of the
        // final segment is the one holding T2(15).
        Assert.assertEquals("T2(20): {T2.pdk2.ascending().pdk2:T2(15)} <- {pdk2.ascending().pdk2:T2(17)} <- {pdk2:T2(20)}", element.toString());

        // special line context for testing
        EvaluationContext lCtx = new EvaluationContext(ctx, ctx.validationCtx);
        // The new context is attached to the outermost segment, the one that reports element 15.
        element.getParent().getParent().lineContext = lCtx;

        // test line element
        results = pm.rightTest(ctx, element, "T2.lineElement()");

        Assert.assertEquals(1, results.size());
        // lineElement() is evaluated with the earlier segment as its context. The expected result
        // is element 15, the same element the segment carrying the attached line context reports.
        Assert.assertEquals(ElementHelper.tm2.getElement(15), ((EvaluationResultSegment) results.get(0)).getTypedElement());
    }


    @Test
    public void testCascadeWithOperation() {
        String rule = "T2.(pdi2 + pdd2)";
        pm.toIndentedStringTest(rule ,rule,rule, "[NAME:'T2', DOT:'.', BRACKET_OPEN:'(', NAME:'pdi2', WS:' ', PLUS:'+', WS:' ', NAME:'pdd2', BRACKET_CLOSE:')']");

        List<IElement> results = pm.rightTest(rule);
        // The sum is computed per T2 element, so there is one result for each of the 21 elements.
        Assert.assertEquals(21, results.size());

        // Each entry shows the sum, the T2 element it came from, and the bracketed segment holding
        // the value. For example, T2(18) gives -5.0.
        Assert.assertEquals("[1.0: {T2.(pdi2 + pdd2):T2(0)} <- {(pdi2 + pdd2):1.0}, 2.0: {T2.(pdi2 + pdd2):T2(1)} <- {(pdi2 + pdd2):2.0}, 5.0: {T2.(pdi2 + pdd2):T2(2)} <- {(pdi2 + pdd2):5.0}, 4.0: {T2.(pdi2 + pdd2):T2(3)} <- {(pdi2 + pdd2):4.0}, 7.0: {T2.(pdi2 + pdd2):T2(4)} <- {(pdi2 + pdd2):7.0}, 10.0: {T2.(pdi2 + pdd2):T2(5)} <- {(pdi2 + pdd2):10.0}, 0.0: {T2.(pdi2 + pdd2):T2(6)} <- {(pdi2 + pdd2):0.0}, 0.0: {T2.(pdi2 + pdd2):T2(7)} <- {(pdi2 + pdd2):0.0}, 0.0: {T2.(pdi2 + pdd2):T2(8)} <- {(pdi2 + pdd2):0.0}, 0.5: {T2.(pdi2 + pdd2):T2(9)} <- {(pdi2 + pdd2):0.5}, 612.4: {T2.(pdi2 + pdd2):T2(10)} <- {(pdi2 + pdd2):612.4}, 6.0: {T2.(pdi2 + pdd2):T2(11)} <- {(pdi2 + pdd2):6.0}, 481872.0: {T2.(pdi2 + pdd2):T2(12)} <- {(pdi2 + pdd2):481872.0}, 0.0: {T2.(pdi2 + pdd2):T2(13)} <- {(pdi2 + pdd2):0.0}, 0.0: {T2.(pdi2 + pdd2):T2(14)} <- {(pdi2 + pdd2):0.0}, 0.0: {T2.(pdi2 + pdd2):T2(15)} <- {(pdi2 + pdd2):0.0}, 0.0: {T2.(pdi2 + pdd2):T2(16)} <- {(pdi2 + pdd2):0.0}, 0.0: {T2.(pdi2 + pdd2):T2(17)} <- {(pdi2 + pdd2):0.0}, -5.0: {T2.(pdi2 + pdd2):T2(18)} <- {(pdi2 + pdd2):-5.0}, -8.3: {T2.(pdi2 + pdd2):T2(19)} <- {(pdi2 + pdd2):-8.3}, 0.0: {T2.(pdi2 + pdd2):T2(20)} <- {(pdi2 + pdd2):0.0}]", results.toString());

        rule = "T2.(pds2 + (pdi2 + pdd2))";

        pm.toIndentedStringTest(rule ,rule,rule, "[NAME:'T2', DOT:'.', BRACKET_OPEN:'(', NAME:'pds2', WS:' ', PLUS:'+', WS:' ', BRACKET_OPEN:'(', NAME:'pdi2', WS:' ', PLUS:'+', WS:' ', NAME:'pdd2', BRACKET_CLOSE:')', BRACKET_CLOSE:')']");
        results = pm.rightTest(rule);
        // The count is still 21, but every value is now quoted text.
        Assert.assertEquals(21, results.size());
        // The inner bracket is added first. Adding pds2 to that sum then produces text. Where pds2
        // contributes text, it is placed in front of the number, so T2(6) gives "stringS10.0" from
        // an inner sum of 0.0. Otherwise only the number's text remains, as in "1.0" for T2(0).
        Assert.assertEquals("[\"1.0\": {T2.(pds2 + (pdi2 + pdd2)):T2(0)} <- {(pds2 + (pdi2 + pdd2)):\"1.0\"}, \"2.0\": {T2.(pds2 + (pdi2 + pdd2)):T2(1)} <- {(pds2 + (pdi2 + pdd2)):\"2.0\"}, \"5.0\": {T2.(pds2 + (pdi2 + pdd2)):T2(2)} <- {(pds2 + (pdi2 + pdd2)):\"5.0\"}, \"4.0\": {T2.(pds2 + (pdi2 + pdd2)):T2(3)} <- {(pds2 + (pdi2 + pdd2)):\"4.0\"}, \"7.0\": {T2.(pds2 + (pdi2 + pdd2)):T2(4)} <- {(pds2 + (pdi2 + pdd2)):\"7.0\"}, \"10.0\": {T2.(pds2 + (pdi2 + pdd2)):T2(5)} <- {(pds2 + (pdi2 + pdd2)):\"10.0\"}, \"stringS10.0\": {T2.(pds2 + (pdi2 + pdd2)):T2(6)} <- {(pds2 + (pdi2 + pdd2)):\"stringS10.0\"}, \"stringS30.0\": {T2.(pds2 + (pdi2 + pdd2)):T2(7)} <- {(pds2 + (pdi2 + pdd2)):\"stringS30.0\"}, \"stringS20.0\": {T2.(pds2 + (pdi2 + pdd2)):T2(8)} <- {(pds2 + (pdi2 + pdd2)):\"stringS20.0\"}, \"0.5\": {T2.(pds2 + (pdi2 + pdd2)):T2(9)} <- {(pds2 + (pdi2 + pdd2)):\"0.5\"}, \"612.4\": {T2.(pds2 + (pdi2 + pdd2)):T2(10)} <- {(pds2 + (pdi2 + pdd2)):\"612.4\"}, \"6.0\": {T2.(pds2 + (pdi2 + pdd2)):T2(11)} <- {(pds2 + (pdi2 + pdd2)):\"6.0\"}, \"481872.0\": {T2.(pds2 + (pdi2 + pdd2)):T2(12)} <- {(pds2 + (pdi2 + pdd2)):\"481872.0\"}, \"0.0\": {T2.(pds2 + (pdi2 + pdd2)):T2(13)} <- {(pds2 + (pdi2 + pdd2)):\"0.0\"}, \"0.0\": {T2.(pds2 + (pdi2 + pdd2)):T2(14)} <- {(pds2 + (pdi2 + pdd2)):\"0.0\"}, \"0.0\": {T2.(pds2 + (pdi2 + pdd2)):T2(15)} <- {(pds2 + (pdi2 + pdd2)):\"0.0\"}, \"0.0\": {T2.(pds2 + (pdi2 + pdd2)):T2(16)} <- {(pds2 + (pdi2 + pdd2)):\"0.0\"}, \"0.0\": {T2.(pds2 + (pdi2 + pdd2)):T2(17)} <- {(pds2 + (pdi2 + pdd2)):\"0.0\"}, \"-5.0\": {T2.(pds2 + (pdi2 + pdd2)):T2(18)} <- {(pds2 + (pdi2 + pdd2)):\"-5.0\"}, \"-8.3\": {T2.(pds2 + (pdi2 + pdd2)):T2(19)} <- {(pds2 + (pdi2 + pdd2)):\"-8.3\"}, \"0.0\": {T2.(pds2 + (pdi2 + pdd2)):T2(20)} <- {(pds2 + (pdi2 + pdd2)):\"0.0\"}]", results.toString());

    }
}
