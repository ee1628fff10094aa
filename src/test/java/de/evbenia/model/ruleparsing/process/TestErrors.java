/*
 * Checks how the parser reports bad rules after the lexer has split them into partitions. Errors
 * are written to the `error` field of the same `RulePartition` objects the lexer returned, so the
 * assertions read them straight from the scanned list or from `getPartitionChain()`. The
 * partitions keep every scanned token, including invalid ones. `RuleChain.toString()` and the
 * `operation` tree show only what the parser accepted. The tests with a validation context compare
 * results with and without a type definition: the same argument names are flagged differently
 * depending on whether the parser can resolve them.
 */
package de.evbenia.model.ruleparsing.process;

import de.evbenia.model.evaluation.ElementHelper;
import de.evbenia.model.evaluation.entities.functions.EmptyFunction;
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

public class TestErrors {

	@Test
	public void testBracketAfterFilter() {
		Lexer lexer = new Lexer();
		// After the filter closes, a bracket cannot start a new element. The parser marks the
		// bracket OPERATOR_EXPECTED and the name inside it NOT_VALID_ELEMENT_NAME, but the list
		// still holds all seven partitions.
		List<RulePartition> list = lexer.scan("T1[pdb1](ccc)");
		// The returned chain is ignored; the test only checks that parsing added error marks to
		// the partitions in `list`.
		new Parser(ElementHelper.prepareValContext()).parse(list);
		Assert.assertEquals(7, list.size());

		Assert.assertEquals(Tokens.NAME, list.get(0).token);
		Assert.assertEquals("T1", list.get(0).text);

		Assert.assertEquals(Tokens.FILTER_OPEN, list.get(1).token);

		Assert.assertEquals(Tokens.NAME, list.get(2).token);
		Assert.assertEquals("pdb1", list.get(2).text);

		Assert.assertEquals(Tokens.FILTER_CLOSE, list.get(3).token);

		Assert.assertEquals(Tokens.BRACKET_OPEN, list.get(4).token);
		Assert.assertEquals(ValidationError.OPERATOR_EXPECTED, list.get(4).error);

		Assert.assertEquals(Tokens.NAME, list.get(5).token);
		Assert.assertEquals(ValidationError.NOT_VALID_ELEMENT_NAME, list.get(5).error);
		Assert.assertEquals("ccc", list.get(5).text);

		Assert.assertEquals(Tokens.BRACKET_CLOSE, list.get(6).token);

	}

	@Test
	public void testIncompleteFilter() {
	}

	@Test
	public void testIncompleteNextWithOperation() {
		Lexer lexer = new Lexer();
		List<RulePartition> list = lexer.scan("aaa.bbb.&");
		// `parsePhase1And2` with a null context skips name validation. A trailing dot followed by
		// `&` is kept rather than rejected.
		RuleChain chain = new Parser(null).parsePhase1And2(list);
		Assert.assertEquals(5, list.size());

		Assert.assertEquals(Tokens.NAME, list.get(0).token);
		Assert.assertEquals("aaa", list.get(0).text);

		Assert.assertEquals(Tokens.DOT, list.get(1).token);

		Assert.assertEquals(Tokens.NAME, list.get(2).token);
		Assert.assertEquals("bbb", list.get(2).text);

		Assert.assertEquals(Tokens.DOT, list.get(3).token);

		Assert.assertEquals(Tokens.AND, list.get(4).token);

		// The operator is rendered with a space on each side, so `&` appears as " & " after the
		// dangling "aaa.bbb.".
		Assert.assertEquals("aaa.bbb. & ", chain.toString());
	}

	@Test
	public void testUnknownFunction() {
		Lexer lexer = new Lexer();
		List<RulePartition> list = lexer.scan("aaa()");
		Assert.assertEquals(2, list.size());

		Assert.assertEquals(Tokens.FUNCTION, list.get(0).token);
		Assert.assertEquals("aaa(", list.get(0).text);

		Assert.assertEquals(Tokens.BRACKET_CLOSE, list.get(1).token);

		// The lexer gives no error for an unknown function. Only the parser marks the FUNCTION
		// partition NOT_VALID_FUNCTION.
		RuleChain chain = new Parser(ElementHelper.prepareValContext()).parse(list);
		Assert.assertEquals("aaa()", chain.toString());

		List<RulePartition> actual = chain.getPartitionChain();
		Assert.assertEquals(2, actual.size());

		RulePartition ap = actual.get(0);
		Assert.assertEquals(Tokens.FUNCTION, ap.token);
		Assert.assertEquals("aaa(", ap.text);
		Assert.assertEquals(ValidationError.NOT_VALID_FUNCTION, ap.error);

		ap = actual.get(1);
		Assert.assertEquals(Tokens.BRACKET_CLOSE, ap.token);
		Assert.assertEquals(")", ap.text);

		// Even with an unknown function, the tree has a single-item operation whose only entry is
		// the same element as the chain's first entry.
		RuleOperation ast = chain.operation;
		Assert.assertEquals(OperationPriorities.SINGLE_ITEM, ast.priority);
		Assert.assertEquals(1, ast.entries.size());

		RuleElement element = chain.entries.get(0);
		IRuleElement astElement = ast.entries.get(0);

		Assert.assertEquals(element, astElement);

		// No analysed function object is attached when the name does not resolve, unlike the
		// `empty(` cases below, which yield an `EmptyFunction`.
		Assert.assertNull(ast.getAnalyzed());
	}

	@Test
	public void testFunctionMissingParameter() {
		Lexer lexer = new Lexer();
		List<RulePartition> list = lexer.scan("empty()");
		Assert.assertEquals(2, list.size());

		Assert.assertEquals(Tokens.FUNCTION, list.get(0).token);
		Assert.assertEquals("empty(", list.get(0).text);

		Assert.assertEquals(Tokens.BRACKET_CLOSE, list.get(1).token);

		RuleChain chain = new Parser(ElementHelper.prepareValContext()).parse(list);
		Assert.assertEquals("empty()", chain.toString());

		List<RulePartition> actual = chain.getPartitionChain();
		Assert.assertEquals(2, actual.size());

		RulePartition ap = actual.get(0);
		Assert.assertEquals(Tokens.FUNCTION, ap.token);
		Assert.assertEquals("empty(", ap.text);
		// `empty(` is recognised but has no argument, so the error sits on the function partition
		// itself: RELATION_DEFINITION_EXPECTED.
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
		Assert.assertTrue(ast.getAnalyzed() instanceof EmptyFunction);
	}

	@Test
	public void testBracketAfterDot() {
		RuleChain chain = new Parser(ElementHelper.prepareValContext()).scanAndParse("Xxx. (");
		Assert.assertEquals("Xxx", chain.toString());
	}

	@Test
	public void testFunctionTooManyParameters() {
		Lexer lexer = new Lexer();
		List<RulePartition> list = lexer.scan("empty(p1,p2)");
		Assert.assertEquals(5, list.size());

		Assert.assertEquals(Tokens.FUNCTION, list.get(0).token);
		Assert.assertEquals("empty(", list.get(0).text);

		Assert.assertEquals(Tokens.NAME, list.get(1).token);
		Assert.assertEquals("p1", list.get(1).text);

		Assert.assertEquals(Tokens.COMMA, list.get(2).token);
		Assert.assertEquals(Tokens.NAME, list.get(3).token);
		Assert.assertEquals("p2", list.get(3).text);

		Assert.assertEquals(Tokens.BRACKET_CLOSE, list.get(4).token);

		RuleChain chain = new Parser(ElementHelper.prepareValContext()).parse(list);
		// The rendered chain stops after the first argument, so "p2" vanishes from `toString()`
		// even though its partition is still in the chain.
		Assert.assertEquals("empty(p1)", chain.toString());

		List<RulePartition> actual = chain.getPartitionChain();
		Assert.assertEquals(5, actual.size());

		RulePartition ap = actual.get(0);
		Assert.assertEquals(Tokens.FUNCTION, ap.token);
		Assert.assertEquals("empty(", ap.text);
		Assert.assertNull(ap.error);

		ap = actual.get(1);
		Assert.assertEquals(Tokens.NAME, ap.token);
		Assert.assertEquals("p1", ap.text);
		// Without a type definition neither argument resolves. Both names get
		// NOT_VALID_ELEMENT_NAME, not a parameter-count error, and the function partition itself
		// stays error-free.
		Assert.assertEquals(ValidationError.NOT_VALID_ELEMENT_NAME, ap.error);

		ap = actual.get(2);
		Assert.assertEquals(Tokens.COMMA, ap.token);
		Assert.assertNull(ap.error);

		ap = actual.get(3);
		Assert.assertEquals(Tokens.NAME, ap.token);
		Assert.assertEquals("p2", ap.text);
		Assert.assertEquals(ValidationError.NOT_VALID_ELEMENT_NAME, ap.error);

		ap = actual.get(4);
		Assert.assertEquals(Tokens.BRACKET_CLOSE, ap.token);
		Assert.assertEquals(")", ap.text);

		RuleOperation ast = chain.operation;
		Assert.assertEquals(OperationPriorities.SINGLE_ITEM, ast.priority);
		Assert.assertEquals(1, ast.entries.size());

		RuleElement element = chain.entries.get(0);
		IRuleElement astElement = ast.entries.get(0);

		Assert.assertEquals(element, astElement);
		Assert.assertTrue(ast.getAnalyzed() instanceof EmptyFunction);
	}

	@Test
	public void testFunctionTooManyParameters2() {
		Lexer lexer = new Lexer();
		List<RulePartition> list = lexer.scan("empty(rel13_rm,rel13_rm)");

		// Passing `td1` lets "rel13_rm" resolve as a valid name. The only remaining fault is
		// therefore the surplus second argument.
		RuleChain chain = new Parser(ElementHelper.prepareValContext(), ElementHelper.td1).parse(list);

		List<RulePartition> actual = chain.getPartitionChain();
		Assert.assertEquals(5, actual.size());

		RulePartition ap = actual.get(0);
		Assert.assertEquals(Tokens.FUNCTION, ap.token);
		Assert.assertEquals("empty(", ap.text);
		Assert.assertNull(ap.error);

		ap = actual.get(1);
		Assert.assertEquals(Tokens.NAME, ap.token);
		Assert.assertEquals("rel13_rm", ap.text);
		Assert.assertNull(ap.error);

		ap = actual.get(2);
		Assert.assertEquals(Tokens.COMMA, ap.token);
		Assert.assertNull(ap.error);

		ap = actual.get(3);
		Assert.assertEquals(Tokens.NAME, ap.token);
		Assert.assertEquals("rel13_rm", ap.text);
		// The count error is placed on the extra argument, not on the function partition or the
		// comma.
		Assert.assertEquals(ValidationError.NOT_ALLOWED_TOO_MANY_PARAMETERS, ap.error);

		RuleOperation ast = chain.operation;
		Assert.assertEquals(OperationPriorities.SINGLE_ITEM, ast.priority);
		Assert.assertEquals(1, ast.entries.size());

		RuleElement element = chain.entries.get(0);
		IRuleElement astElement = ast.entries.get(0);

		Assert.assertEquals(element, astElement);
		Assert.assertTrue(ast.getAnalyzed() instanceof EmptyFunction);
	}

	@Test
	public void testIncompleteFilterFunction() {
	}

}
