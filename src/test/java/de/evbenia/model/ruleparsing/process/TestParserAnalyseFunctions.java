/*
 * Tests that rule text containing function calls goes through Lexer.scan and then Parser.parse and
 * comes out with the expected tokens, validation errors, operation priorities and analyzed
 * evaluation objects. Each test builds its own Lexer and Parser, so no state is shared between
 * tests. The Parser gets a validation context from ElementHelper and, in some tests, a base type
 * (td1, td2 or null). The tests then inspect the resulting RuleChain: its toString, the partition
 * chain with per-token errors, the operation tree and what getAnalyzed returns.
 */
package de.evbenia.model.ruleparsing.process;

import de.evbenia.model.evaluation.ElementHelper;
import de.evbenia.model.evaluation.entities.filters.SegmentFilter;
import de.evbenia.model.evaluation.entities.functions.CPathFunction;
import de.evbenia.model.evaluation.entities.functions.EmptyFunction;
import de.evbenia.model.evaluation.entities.functions.HasFunction;
import de.evbenia.model.evaluation.entities.functions.NotFunction;
import de.evbenia.model.evaluation.entities.functions.SizeFunction;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.evaluation.entities.operands.NumberOperand;
import de.evbenia.model.evaluation.entities.operands.OperandsList;
import de.evbenia.model.evaluation.entities.operations.EquationOperation;
import de.evbenia.model.ruleparsing.entities.constants.OperationPriorities;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;
import de.evbenia.model.ruleparsing.entities.parser.IRuleElement;
import de.evbenia.model.ruleparsing.entities.parser.RuleChain;
import de.evbenia.model.ruleparsing.entities.parser.RuleElement;
import de.evbenia.model.ruleparsing.entities.parser.RuleOperation;
import de.evbenia.model.ruleparsing.entities.parser.RulePartition;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests the Parser's analyze capability on regard of the functions.
 */
public class TestParserAnalyseFunctions
{
    /**
     * A function with no arguments: "size()" is parsed against base type td2 and should give a
     * SizeFunction with no operands.
     */
    @Test
    public void testFunctionNoParam()
    {
        Lexer lexer = new Lexer();
        // The lexer folds the opening bracket into the function token, so "size()" yields only two
        // partitions, "size(" and the closing bracket.
        List<RulePartition> list = lexer.scan("size()");

        Assert.assertEquals(2, list.size());
        Assert.assertEquals(Tokens.FUNCTION, list.get(0).token);
        Assert.assertEquals("size(", list.get(0).text);
        Assert.assertEquals(Tokens.BRACKET_CLOSE, list.get(1).token);

        Parser parser = new Parser(ElementHelper.prepareValContext(), ElementHelper.td2);
        // Parsing does not change the number of partitions. It fills in fields on them, such as
        // error, which the assertions below read back through getPartitionChain.
        RuleChain chain = parser.parse(list);

        // toString rebuilds the rule text from the parsed structure; here it matches the input
        // exactly.
        Assert.assertEquals("size()", chain.toString());

        List<RulePartition> actual = chain.getPartitionChain();
        Assert.assertEquals(2, actual.size());

        RulePartition ap = actual.get(0);
        Assert.assertEquals(Tokens.FUNCTION, ap.token);
        Assert.assertEquals("size(", ap.text);
        Assert.assertNull(ap.error);

        ap = actual.get(1);
        Assert.assertEquals(Tokens.BRACKET_CLOSE, ap.token);
        Assert.assertEquals(")", ap.text);

        RuleOperation ast = chain.operation;
        // A lone call with nothing around it is a SINGLE_ITEM operation holding exactly one entry.
        Assert.assertEquals(OperationPriorities.SINGLE_ITEM, ast.priority);
        Assert.assertEquals(1, ast.entries.size());

        RuleElement element = chain.entries.get(0);
        IRuleElement astElement = ast.entries.get(0);
        // The operation's single entry must be the same element as the chain's first entry, so the
        // tree and the flat entry list describe one node, not two.
        Assert.assertEquals(element, astElement);

        // getAnalyzed turns the operation into an evaluation object. The cast throws
        // ClassCastException, and so fails the test, if the parser chose a different function
        // class.
        SizeFunction f = (SizeFunction)ast.getAnalyzed();
        Assert.assertTrue(f.operands.isEmpty());
    }

    @Test
    public void testFunctionOneParam()
    {
        Lexer lexer = new Lexer();
        // A name between the brackets becomes its own NAME partition, giving three partitions in
        // total.
        List<RulePartition> list = lexer.scan("empty(pdk2)");

        Assert.assertEquals(3, list.size());
        Assert.assertEquals(Tokens.FUNCTION, list.get(0).token);
        Assert.assertEquals("empty(", list.get(0).text);
        Assert.assertEquals(Tokens.NAME, list.get(1).token);
        Assert.assertEquals("pdk2", list.get(1).text);
        Assert.assertEquals(Tokens.BRACKET_CLOSE, list.get(2).token);

        Parser parser = new Parser(ElementHelper.prepareValContext(), ElementHelper.td2);
        RuleChain chain = parser.parse(list);

        Assert.assertEquals("empty(pdk2)", chain.toString());

        List<RulePartition> actual = chain.getPartitionChain();
        Assert.assertEquals(3, actual.size());

        RulePartition ap = actual.get(0);
        Assert.assertEquals(Tokens.FUNCTION, ap.token);
        Assert.assertEquals("empty(", ap.text);
        Assert.assertNull(ap.error);

        ap = actual.get(1);
        Assert.assertEquals(Tokens.NAME, ap.token);
        Assert.assertEquals("pdk2", ap.text);
        Assert.assertNull(ap.error);

        ap = actual.get(2);
        Assert.assertEquals(Tokens.BRACKET_CLOSE, ap.token);
        Assert.assertEquals(")", ap.text);

        RuleOperation ast = chain.operation;
        Assert.assertEquals(OperationPriorities.SINGLE_ITEM, ast.priority);
        Assert.assertEquals(1, ast.entries.size());

        RuleElement element = chain.entries.get(0);
        IRuleElement astElement = ast.entries.get(0);
        Assert.assertEquals(element, astElement);

        EmptyFunction analyzed = (EmptyFunction)ast.getAnalyzed();
        // The argument is analyzed into a NavigationSegment whose name is the argument text
        // "pdk2".
        NavigationSegment seg = (NavigationSegment)analyzed.operands.get(0);
        Assert.assertEquals("pdk2", seg.name);
}

    /**
     * The same empty function as above, now without an argument. The parser is given a null base
     * type, so nothing supplies input to the function.
     */
    @Test
    public void testFunctionErrorMissingParam()
    {
        Lexer lexer = new Lexer();
        List<RulePartition> list = lexer.scan("empty()");

        Assert.assertEquals(2, list.size());
        Assert.assertEquals(Tokens.FUNCTION, list.get(0).token);
        Assert.assertEquals("empty(", list.get(0).text);
        Assert.assertEquals(Tokens.BRACKET_CLOSE, list.get(1).token);

        // Passing null as the base type leaves the parser with no type to navigate from.
        Parser parser = new Parser(ElementHelper.prepareValContext(), null);
        RuleChain chain = parser.parse(list);

        Assert.assertEquals("empty()", chain.toString());

        List<RulePartition> actual = chain.getPartitionChain();
        Assert.assertEquals(2, actual.size());

        RulePartition ap = actual.get(0);
        Assert.assertEquals(Tokens.FUNCTION, ap.token);
        Assert.assertEquals("empty(", ap.text);
        // The missing input is reported as RELATION_DEFINITION_EXPECTED. The error sits on the
        // function partition "empty(", not on the closing bracket.
        Assert.assertEquals(ValidationError.RELATION_DEFINITION_EXPECTED, ap.error);

        ap = actual.get(1);
        Assert.assertEquals(Tokens.BRACKET_CLOSE, ap.token);
        Assert.assertEquals(")", ap.text);

        RuleOperation ast = chain.operation;
        Assert.assertEquals(OperationPriorities.SINGLE_ITEM, ast.priority);
        Assert.assertEquals(1, ast.entries.size());

        RuleElement element = chain.entries.get(0);
        IRuleElement astElement = ast.entries.get(0);
        Assert.assertEquals(element, astElement);

        // An analyzed EmptyFunction is still built despite the validation error; it simply has no
        // operands.
        EmptyFunction analyzed = (EmptyFunction)ast.getAnalyzed();
        Assert.assertTrue(analyzed.operands.isEmpty());
    }

    @Test
    public void testFunctionNoParamButInput()
    {
        Lexer lexer = new Lexer();
        // Input placed before a dot: "T2.empty()" lexes into NAME, DOT, FUNCTION and
        // BRACKET_CLOSE.
        List<RulePartition> list = lexer.scan("T2.empty()");

        Assert.assertEquals(4, list.size());
        Assert.assertEquals(Tokens.NAME, list.get(0).token);
        Assert.assertEquals(Tokens.DOT, list.get(1).token);
        Assert.assertEquals(Tokens.FUNCTION, list.get(2).token);
        Assert.assertEquals("empty(", list.get(2).text);
        Assert.assertEquals(Tokens.BRACKET_CLOSE, list.get(3).token);

        Parser parser = new Parser(ElementHelper.prepareValContext(), null);
        RuleChain chain = parser.parse(list);

        Assert.assertEquals("T2.empty()", chain.toString());

        List<RulePartition> actual = chain.getPartitionChain();
        Assert.assertEquals(4, actual.size());

        Assert.assertEquals(Tokens.NAME, actual.get(0).token);
        Assert.assertEquals(Tokens.DOT, actual.get(1).token);

        RulePartition ap = actual.get(2);
        Assert.assertEquals(Tokens.FUNCTION, ap.token);
        Assert.assertEquals("empty(", ap.text);
        // The base type is null here, just as in the missing-parameter test, yet no error is set.
        // The "T2." prefix gives empty() its input, unlike the bare "empty()" above.
        Assert.assertNull(ap.error);

        ap = actual.get(3);
        Assert.assertEquals(Tokens.BRACKET_CLOSE, ap.token);
        Assert.assertEquals(")", ap.text);

        RuleOperation ast = chain.operation;
        Assert.assertEquals(OperationPriorities.SINGLE_ITEM, ast.priority);
        Assert.assertEquals(1, ast.entries.size());

        RuleElement element = chain.entries.get(0);
        IRuleElement astElement = ast.entries.get(0);
        Assert.assertEquals(element, astElement);
        // The root of the tree analyzes to the navigation segment for T2, not to the function.
        Assert.assertTrue(ast.getAnalyzed() instanceof NavigationSegment);

        // The part after the dot lives in the first element's nextSegment chain; the EmptyFunction
        // is reached through it.
        element = element.nextSegment.entries.get(0);
        EmptyFunction analyzed = (EmptyFunction)element.getAnalyzed();
        Assert.assertTrue(analyzed.operands.isEmpty());
    }

    @Test
    public void testParseRelativePath()
    {
        // With base type td1, a bare name inside has() is resolved relative to that type.
        Parser parser = new Parser(ElementHelper.prepareValContext(), ElementHelper.td1);
        Lexer lexer = new Lexer();

        List<RulePartition> list = lexer.scan("has(rel12_ro)");

        RuleChain chain = parser.parse(list);
        Assert.assertEquals(1, chain.entries.size());

        HasFunction has = (HasFunction)chain.operation.getAnalyzed();
        // has is the root object, so it has no parent; its base type comes from the td1 given to
        // the parser.
        Assert.assertNull(has.getParent());
        Assert.assertEquals(ElementHelper.td1, has.getBaseType());
        Assert.assertEquals(1, has.operands.size());

        NavigationSegment param = (NavigationSegment)has.operands.get(0);
        // The argument is linked back to its enclosing function and takes over the same base type,
        // td1.
        Assert.assertEquals(has, param.getParent());
        Assert.assertEquals(ElementHelper.td1, param.getBaseType());
        // The name "rel12_ro" is resolved to the definition ElementHelper.rel12_ro.
        Assert.assertEquals(ElementHelper.rel12_ro, param.pd);
        Assert.assertNull(param.filter);
        // A plain name with no filter and no dot produces neither a filter nor a following
        // segment.
        Assert.assertNull(param.getNextSegment());

        RuleElement element = chain.entries.get(0);
        // A resolvable name leaves no validation error on its partition.
        Assert.assertNull(element.partition.error);
    }

    @Test
    public void testFunctionWithFormulaParam()
    {
        Lexer lexer = new Lexer();
        // The input has no spaces, so no WS partitions appear and the count is exactly seven.
        List<RulePartition> list = lexer.scan("T2.not(pdi2<7)");

        Assert.assertEquals(7, list.size());
        Assert.assertEquals(Tokens.NAME, list.get(0).token);
        Assert.assertEquals(Tokens.DOT, list.get(1).token);
        Assert.assertEquals(Tokens.FUNCTION, list.get(2).token);
        Assert.assertEquals("not(", list.get(2).text);

        Assert.assertEquals(Tokens.NAME, list.get(3).token);
        Assert.assertEquals("pdi2", list.get(3).text);
        Assert.assertEquals(Tokens.LT, list.get(4).token);
        Assert.assertEquals(Tokens.NUMBER, list.get(5).token);
        Assert.assertEquals("7", list.get(5).text);

        Assert.assertEquals(Tokens.BRACKET_CLOSE, list.get(6).token);

        // This constructor takes only the validation context and no base type.
        Parser parser = new Parser(ElementHelper.prepareValContext());
        RuleChain chain = parser.parse(list);

        // The output gets spaces around "<", which shows that toString formats from structure
        // instead of copying the input text.
        Assert.assertEquals("T2.not(pdi2 < 7)", chain.toString());

        RuleOperation ast = chain.operation;
        Assert.assertEquals(OperationPriorities.SINGLE_ITEM, ast.priority);
        Assert.assertEquals(1, ast.entries.size());

        // check first, which points to second

        RuleElement element = chain.entries.get(0);
        IRuleElement astElement = ast.entries.get(0);
        Assert.assertEquals(element, astElement);

        Assert.assertTrue(ast.getAnalyzed() instanceof NavigationSegment);

        // check second, which points to third

        {
            // The chain after the dot has its own operation tree; its single entry analyzes to the
            // not function.
            ast = element.nextSegment.operation;
            Assert.assertEquals(OperationPriorities.SINGLE_ITEM, ast.priority);
            Assert.assertEquals(1, ast.entries.size());

            Assert.assertTrue(ast.getAnalyzed() instanceof NotFunction);

            // check third, which points to forth

            ast = element.nextSegment.entries.get(0).inBrackets.operation;
            Assert.assertEquals(2, ast.entries.size());

            Assert.assertEquals(OperationPriorities.EQUATION, ast.priority);

            Assert.assertTrue(ast.getAnalyzed() instanceof EquationOperation);
        }

        chain = element.nextSegment;
        Assert.assertEquals(1, chain.entries.size());

        // second element : not

        RuleElement element1 = chain.entries.get(0);
        Assert.assertEquals("not", element1.name);
        // The function element's parent is the T2 element in front of the dot.
        Assert.assertEquals(element, element1.parent);

        // not ( in brackets

        chain = element1.inBrackets;
        Assert.assertEquals(2, chain.entries.size());

        // third pdi2

        RuleElement element2 = chain.entries.get(0);
        Assert.assertEquals("pdi2", element2.name);
        // The name inside the brackets also reports the T2 element as its parent, not the not
        // element that encloses it.
        Assert.assertEquals(element, element2.parent);
    }

    @Test
    public void testFunctionWithFormulaParamAndAnotherOne()
    {
        Lexer lexer = new Lexer();
        // Ten partitions: T2, dot, "not(", pdi2, "<", 7, comma, one whitespace, pdb2 and the
        // closing bracket.
        List<RulePartition> list = lexer.scan("T2.not(pdi2<7, pdb2)");

        Assert.assertEquals(10, list.size());

        Parser parser = new Parser(ElementHelper.prepareValContext());
        RuleChain chain = parser.parse(list);

        Assert.assertEquals("T2.not(pdi2 < 7, pdb2)", chain.toString());

        List<RulePartition> ptns = chain.getPartitionChain();
        Assert.assertEquals(10, ptns.size());

        RulePartition p0 = ptns.get(0);
        // The first partition has no proposalBase; most of the partitions after it refer back to
        // it.
        Assert.assertEquals(null, p0.proposalBase);

        Assert.assertEquals(".", ptns.get(1).text);
        Assert.assertEquals(p0, ptns.get(1).proposalBase);

        RulePartition p2 = ptns.get(2);
        Assert.assertEquals("not(", p2.text);
        Assert.assertEquals(p0, p2.proposalBase);

        RulePartition p3 = ptns.get(3);
        Assert.assertEquals("pdi2", p3.text);
        Assert.assertEquals(p0, p3.proposalBase);

        Assert.assertEquals("<", ptns.get(4).text);
        Assert.assertEquals(p0, ptns.get(4).proposalBase);

        Assert.assertEquals("7", ptns.get(5).text);
        // The number after "<" takes its proposalBase from the left operand pdi2, not from T2.
        Assert.assertEquals(p3, ptns.get(5).proposalBase);

        Assert.assertEquals(",", ptns.get(6).text);
        Assert.assertEquals(p0, ptns.get(6).proposalBase);

        Assert.assertEquals(Tokens.WS, ptns.get(7).token);
        // The whitespace partition after the comma is the only one after the start with no
        // proposalBase.
        Assert.assertEquals(null, ptns.get(7).proposalBase);

        Assert.assertEquals("pdb2", ptns.get(8).text);
        Assert.assertEquals(p0, ptns.get(8).proposalBase);

        // For this input toIndentedString gives the same single line as toString.
        Assert.assertEquals("T2.not(pdi2 < 7, pdb2)", chain.toIndentedString());

         RuleOperation ast = chain.operation;
        Assert.assertEquals(OperationPriorities.SINGLE_ITEM, ast.priority);
        Assert.assertEquals(1, ast.entries.size());

        // check first, which points to second

        RuleElement element = chain.entries.get(0);
        IRuleElement astElement = ast.entries.get(0);
        Assert.assertEquals(element, astElement);

        Assert.assertTrue(ast.getAnalyzed() instanceof NavigationSegment);

        // check second, which points to third

        {
            ast = element.nextSegment.operation;
            Assert.assertEquals(OperationPriorities.SINGLE_ITEM, ast.priority);
            Assert.assertEquals(1, ast.entries.size());

            Assert.assertTrue(ast.getAnalyzed() instanceof NotFunction);

            // check third, which points to forth

            ast = element.nextSegment.entries.get(0).inBrackets.operation;
            Assert.assertEquals(2, ast.entries.size());

            // The comma splits the bracket content into two parameter entries, the comparison and
            // pdb2, at PARAMETER priority. Per this assertion the bracket operation also analyzes
            // to a NotFunction, whereas with a single parameter it gave an EquationOperation.
            Assert.assertEquals(OperationPriorities.PARAMETER, ast.priority);

            Assert.assertTrue(ast.getAnalyzed() instanceof NotFunction);
        }

        chain = element.nextSegment;
        Assert.assertEquals(1, chain.entries.size());

        // second element : not

        RuleElement element1 = chain.entries.get(0);
        Assert.assertEquals("not", element1.name);
        Assert.assertEquals(element, element1.parent);

        // not ( in brackets

        chain = element1.inBrackets;
        // The bracket chain lists its elements flat: pdi2, 7 and pdb2 make three entries, while
        // its operation groups them into two parameters.
        Assert.assertEquals(3, chain.entries.size());

        // third pdi2

        RuleElement element2 = chain.entries.get(0);
        Assert.assertEquals("pdi2", element2.name);
        Assert.assertEquals(element, element2.parent);

        element2 = chain.entries.get(1);
        Assert.assertEquals("7", element2.name);
        // Every element inside the brackets, the number 7 included, reports the T2 element as its
        // parent.
        Assert.assertEquals(element, element2.parent);

        element2 = chain.entries.get(2);
        Assert.assertEquals("pdb2", element2.name);
        Assert.assertEquals(element, element2.parent);
    }

    /**
     * Test parameter analysis in context of a list of operands.
     */
    @Test
    public void testOperatorListWithMinus()
    {
        Lexer lexer = new Lexer();
        // A leading minus in the second list item is lexed as its own MINUS token, so "1,-12"
        // gives four partitions.
        List<RulePartition> list = lexer.scan("1,-12");

        Assert.assertEquals(4, list.size());

        Parser parser = new Parser(ElementHelper.prepareValContext());
        RuleChain chain = parser.parse(list);

        List<RulePartition> partitions = chain.getPartitionChain();

        Assert.assertEquals(4, partitions.size());
        Assert.assertEquals(Tokens.NUMBER, partitions.get(0).token);
        Assert.assertEquals("1", partitions.get(0).text);
        Assert.assertEquals(Tokens.COMMA, partitions.get(1).token);
        Assert.assertEquals(Tokens.MINUS, partitions.get(2).token);
        Assert.assertEquals(Tokens.NUMBER, partitions.get(3).token);
        Assert.assertEquals("12", partitions.get(3).text);

        RuleOperation ast = chain.operation;
        Assert.assertEquals(2, ast.entries.size());
        // A top-level comma with no function around it still gives a two-entry operation at
        // PARAMETER priority.
        Assert.assertEquals(OperationPriorities.PARAMETER, ast.priority);

        OperandsList parameters = (OperandsList) ast.getAnalyzed();
        // The list analyzes to an OperandsList. The minus is folded into its number, so the second
        // operand has the int value -12 and not 12.
        Assert.assertEquals(-12, ((NumberOperand)parameters.operands.get(1)).getIntValue() );
    }

    @Test
    public void testCPath()
    {
        Lexer lexer = new Lexer();
        // cPath with a single name argument, parsed without a base type.
        List<RulePartition> list = lexer.scan("cPath(elternSequenz)");

        Assert.assertEquals(3, list.size());

        Parser parser = new Parser(ElementHelper.prepareValContext());
        RuleChain chain = parser.parse(list);

        List<RulePartition> partitions = chain.getPartitionChain();

        Assert.assertEquals(3, partitions.size());
        Assert.assertEquals(Tokens.FUNCTION, partitions.get(0).token);
        Assert.assertEquals("cPath(", partitions.get(0).text);
        Assert.assertNull(partitions.get(0).error);

        Assert.assertEquals(Tokens.NAME, partitions.get(1).token);
        Assert.assertEquals("elternSequenz", partitions.get(1).text);
        // Only the argument partition carries an error, NOT_VALID_ELEMENT_NAME; the function and
        // the closing bracket stay error-free.
        Assert.assertEquals(ValidationError.NOT_VALID_ELEMENT_NAME, partitions.get(1).error);

        Assert.assertEquals(Tokens.BRACKET_CLOSE, partitions.get(2).token);
        Assert.assertNull(partitions.get(2).error);

        RuleOperation ast = chain.operation;
        Assert.assertEquals(1, ast.entries.size());
        Assert.assertEquals(OperationPriorities.SINGLE_ITEM, ast.priority);

        CPathFunction cPath = (CPathFunction) ast.getAnalyzed();
        // The rejected argument is not kept as an operand. The analyzed function has zero operands
        // and prints as "cPath()".
        Assert.assertEquals(0, cPath.operands.size());
        Assert.assertEquals("cPath()", cPath.toString());
    }

    @Test
    public void testCPath2()
    {
        Lexer lexer = new Lexer();
        // The cPath call sits inside square brackets, which are lexed as FILTER_OPEN and
        // FILTER_CLOSE around the three function partitions.
        List<RulePartition> list = lexer.scan("kundenlieferung[cPath(elternSequenz)]");

        Assert.assertEquals(6, list.size());

        Parser parser = new Parser(ElementHelper.prepareValContext());
        RuleChain chain = parser.parse(list);

        List<RulePartition> partitions = chain.getPartitionChain();

        Assert.assertEquals(6, partitions.size());
        Assert.assertEquals(Tokens.NAME, partitions.get(0).token);
        Assert.assertEquals("kundenlieferung", partitions.get(0).text);

        Assert.assertEquals(Tokens.FILTER_OPEN, partitions.get(1).token);

        Assert.assertEquals(Tokens.FUNCTION, partitions.get(2).token);
        Assert.assertEquals(Tokens.NAME, partitions.get(3).token);
        Assert.assertEquals("elternSequenz", partitions.get(3).text);
        Assert.assertEquals(Tokens.BRACKET_CLOSE, partitions.get(4).token);

        Assert.assertEquals(Tokens.FILTER_CLOSE, partitions.get(5).token);

        RuleOperation ast = chain.operation;
        Assert.assertEquals(1, ast.entries.size());
        Assert.assertEquals(OperationPriorities.SINGLE_ITEM, ast.priority);

        // The root analyzes to the navigation segment for "kundenlieferung". The bracketed part
        // becomes that segment's filter, not a separate entry.
        NavigationSegment kl = (NavigationSegment) ast.getAnalyzed();
        Assert.assertEquals("kundenlieferung", kl.name);

        SegmentFilter filt = kl.filter;
        // The filter's condition is the analyzed cPath call; the cast fails the test if the
        // condition is any other type.
        CPathFunction func = (CPathFunction) filt.condition;

        // Inside a filter the invalid argument is dropped in the same way as in testCPath, leaving
        // zero operands and the text "cPath()".
        Assert.assertEquals(0, func.operands.size());
        Assert.assertEquals("cPath()", func.toString());
    }
}
