/*
 * Checks how a dot between names is parsed: each test lexes a rule string with Lexer.scan, pins
 * the token kinds at the indices it relies on, then passes the partitions to parsePhase1And2 of a
 * Parser built with null. The resulting RuleChain is walked by hand: a dot makes the element
 * before it hold the rest of the path in nextSegment, an operator such as & starts a new entry of
 * the same chain, and square brackets put their content into inFilter. Each test compares toString
 * output, which drops whitespace and puts single spaces around operators, and uses
 * checkPartitionChain to confirm the chain keeps every scanned partition in order. The incomplete
 * inputs show that a trailing dot, an unclosed bracket or a doubled dot still produce segments,
 * using empty chains or EMPTY and DOT elements.
 */
package de.evbenia.model.ruleparsing.process;

import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.parser.RuleChain;
import de.evbenia.model.ruleparsing.entities.parser.RuleElement;
import de.evbenia.model.ruleparsing.entities.parser.RuleOperator;
import de.evbenia.model.ruleparsing.entities.parser.RulePartition;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/**
 * Test method parsePhase1And2().
 */
public class TestParser_4_Next {

	@Test
	public void testName() {
		Lexer lexer = new Lexer();
		// Partitions are name, whitespace, dot, name, so index 1 is the space and index 2 the dot;
		// later index-based checks depend on this layout.
		List<RulePartition> scan = lexer.scan("xxxx .aaa");
		Assert.assertEquals(4, scan.size());
		Assert.assertEquals(Tokens.WS, scan.get(1).token);
		Assert.assertEquals(Tokens.DOT, scan.get(2).token);

		// check root entry
		RuleChain root = new Parser(null).parsePhase1And2(scan);
		// Whitespace partitions leave no trace in toString, so the space before the dot
		// disappears.
		Assert.assertEquals("xxxx.aaa", root.toString());
		// Although toString drops it, the whitespace partition must still appear in the partition
		// chain at its scan index.
		checkPartitionChain(scan, root.getPartitionChain());

		// first segment
		Assert.assertEquals(1, root.entries.size());
		RuleElement e = root.entries.get(0);
		Assert.assertEquals(scan.get(0), e.partition);
		Assert.assertEquals("xxxx", e.name);
		Assert.assertEquals(Tokens.NAME, e.getType());
		Assert.assertNull(e.getOperator());

		Assert.assertNull(e.inBrackets);
		Assert.assertNull(e.inFilter);
		// The dot does not add a second root entry; the rest of the path hangs below this element,
		// which is why its toString covers aaa too.
		Assert.assertNotNull(e.nextSegment);
		Assert.assertEquals("xxxx.aaa", e.toString());

		RuleChain f = e.nextSegment;
		Assert.assertEquals(1, f.entries.size());

		e = f.entries.get(0);
		// Index 3 because index 1 is whitespace and index 2 the dot; neither becomes an element.
		Assert.assertEquals(scan.get(3), e.partition); // last token
		Assert.assertEquals("aaa", e.name);
		Assert.assertEquals(Tokens.NAME, e.getType());
		Assert.assertNull(e.getOperator());
		Assert.assertNull(e.inBrackets);
		Assert.assertNull(e.inFilter);
		// Last segment of the path, so nextSegment stays null and toString shows only its own
		// name.
		Assert.assertNull(e.nextSegment);
		Assert.assertEquals("aaa", e.toString());
	}

	@Test
	public void testExpression() {
		Lexer lexer = new Lexer();
		// Partitions are xxxx, dot, aaa, &, whitespace, bbb; the & follows aaa directly, so the
		// only whitespace is at index 4.
		List<RulePartition> scan = lexer.scan("xxxx.aaa& bbb");
		Assert.assertEquals(6, scan.size());
		Assert.assertEquals(Tokens.DOT, scan.get(1).token);
		Assert.assertEquals(Tokens.WS, scan.get(4).token);

		// check root entry
		RuleChain root = new Parser(null).parsePhase1And2(scan);
		// The operator is printed with one space on each side whatever the input spacing, so "aaa&
		// bbb" comes out as "aaa & bbb".
		Assert.assertEquals("xxxx.aaa & bbb", root.toString());
		checkPartitionChain(scan, root.getPartitionChain());

		// check first sub segment
		Assert.assertEquals(2, root.entries.size());
		RuleElement e = root.entries.get(0);
		Assert.assertEquals(scan.get(0), e.partition);
		Assert.assertEquals("xxxx", e.name);
		Assert.assertEquals(Tokens.NAME, e.getType());
		Assert.assertNull(e.getOperator());

		Assert.assertNull(e.inBrackets);
		Assert.assertNull(e.inFilter);
		Assert.assertNotNull(e.nextSegment);
		// The first element's toString ends at aaa, so the operator and bbb appear only in the
		// root's output.
		Assert.assertEquals("xxxx.aaa", e.toString());

		RuleChain f = e.nextSegment;
		Assert.assertEquals(1, f.entries.size());
		e = f.entries.get(0);
		Assert.assertEquals(scan.get(2), e.partition);
		Assert.assertEquals("aaa", e.name);
		Assert.assertEquals(Tokens.NAME, e.getType());
		Assert.assertNull(e.getOperator());
		Assert.assertNull(e.inBrackets);
		Assert.assertNull(e.inFilter);
		Assert.assertNull(e.nextSegment);
		Assert.assertEquals("aaa", e.toString());

		e = root.entries.get(1);
		Assert.assertEquals(scan.get(5), e.partition);
		Assert.assertEquals("bbb", e.name);
		Assert.assertEquals(Tokens.NAME, e.getType());
		// The operator is attached to the element that follows it, not the one before; its
		// partition is the & at index 3.
		RuleOperator operation = e.getOperator();
		Assert.assertEquals(Tokens.AND, operation.token);
		Assert.assertEquals(scan.get(3), operation.partition);
		Assert.assertNull(e.inBrackets);
		Assert.assertNull(e.inFilter);
		Assert.assertNull(e.nextSegment);
		// An element carrying an operator prints it first, followed by a space.
		Assert.assertEquals("& bbb", e.toString());
	}

	@Test
	public void testCascaded() {
		Lexer lexer = new Lexer();
		// Seven partitions: aaa, whitespace, dot, whitespace, bbb, dot, ccc.
		List<RulePartition> scan = lexer.scan("aaa . bbb.ccc");
		Assert.assertEquals(7, scan.size());
		Assert.assertEquals(Tokens.WS, scan.get(1).token);
		Assert.assertEquals(Tokens.WS, scan.get(3).token);

		// check root entry
		RuleChain root = new Parser(null).parsePhase1And2(scan);
		checkPartitionChain(scan, root.getPartitionChain());
		// The spaces around the first dot vanish, giving one continuous path.
		Assert.assertEquals("aaa.bbb.ccc", root.toString());

		// check first entry
		Assert.assertEquals(1, root.entries.size());
		RuleElement e = root.entries.get(0);
		Assert.assertEquals(scan.get(0), e.partition);
		Assert.assertEquals("aaa", e.name);
		Assert.assertEquals(Tokens.NAME, e.getType());
		Assert.assertNull(e.getOperator());
		Assert.assertNull(e.inBrackets);
		Assert.assertNull(e.inFilter);
		Assert.assertNotNull(e.nextSegment);
		Assert.assertEquals("aaa.bbb.ccc", e.toString());
		Assert.assertEquals("aaa.bbb.ccc", root.toString());

		// check second entry
		RuleChain f = e.nextSegment;
		// Each dot nests one level deeper, so three names give two levels of nextSegment below the
		// root.
		Assert.assertEquals(1, f.entries.size());
		e = f.entries.get(0);
		Assert.assertEquals(scan.get(4), e.partition);
		Assert.assertEquals("bbb", e.name);
		Assert.assertEquals(Tokens.NAME, e.getType());
		Assert.assertNull(e.getOperator());
		Assert.assertNull(e.inBrackets);
		Assert.assertNull(e.inFilter);
		Assert.assertNotNull(e.nextSegment);
		Assert.assertEquals("bbb.ccc", e.toString());

		// check last entry
		f = e.nextSegment;
		Assert.assertEquals(1, f.entries.size());
		e = f.entries.get(0);
		Assert.assertEquals("ccc", e.name);
		// Index 6 is the last partition; indices 1 and 3 are whitespace and 2 and 5 are dots.
		Assert.assertEquals(scan.get(6), e.partition);
		Assert.assertEquals(Tokens.NAME, e.getType());
		Assert.assertNull(e.getOperator());
		Assert.assertNull(e.inBrackets);
		Assert.assertNull(e.inFilter);
		Assert.assertNull(e.nextSegment);
		Assert.assertEquals("ccc", e.toString());
	}

	@Test
	public void testCascaded2() {
		Lexer lexer = new Lexer();
		// The filter opens at index 1 right after xxxx and closes at index 13, with the two dotted
		// paths and the & between.
		List<RulePartition> scan = lexer.scan("xxxx[ aaa.bbb & ccc.ddd ]");
		Assert.assertEquals(14, scan.size());
		Assert.assertEquals(Tokens.FILTER_OPEN, scan.get(1).token);
		Assert.assertEquals(Tokens.WS, scan.get(2).token);
		Assert.assertEquals(Tokens.DOT, scan.get(4).token);
		Assert.assertEquals(Tokens.WS, scan.get(6).token);
		Assert.assertEquals(Tokens.WS, scan.get(8).token);
		Assert.assertEquals(Tokens.DOT, scan.get(10).token);
		Assert.assertEquals(Tokens.WS, scan.get(12).token);
		Assert.assertEquals(Tokens.FILTER_CLOSE, scan.get(13).token);

		// check root entry
		RuleChain root = new Parser(null).parsePhase1And2(scan);
		checkPartitionChain(scan, root.getPartitionChain());
		// Whitespace just inside the brackets is dropped in output, while the & keeps its
		// surrounding spaces.
		Assert.assertEquals("xxxx[aaa.bbb & ccc.ddd]", root.toString());

		// check root entry
		Assert.assertEquals(1, root.entries.size());
		RuleElement e = root.entries.get(0);
		Assert.assertEquals(scan.get(0), e.partition);
		Assert.assertEquals("xxxx", e.name);
		Assert.assertEquals(Tokens.NAME, e.getType());
		Assert.assertNull(e.getOperator());
		Assert.assertNull(e.inBrackets);
		Assert.assertNotNull(e.inFilter);	// filter chain!
		// No dot follows the closing bracket, so nothing comes after xxxx and nextSegment is null.
		Assert.assertNull(e.nextSegment);
		Assert.assertEquals("xxxx[aaa.bbb & ccc.ddd]", e.toString());
		Assert.assertEquals("xxxx[aaa.bbb & ccc.ddd]", root.toString());

		RuleChain filterChain = e.inFilter;
		// Inside the filter, the & splits the content into two entries, just as it does at root
		// level.
		Assert.assertEquals(2, filterChain.entries.size());
		e = filterChain.entries.get(0);
		Assert.assertEquals(scan.get(3), e.partition);
		Assert.assertEquals("aaa", e.name);
		Assert.assertEquals(Tokens.NAME, e.getType());
		Assert.assertNull(e.getOperator());
		Assert.assertNull(e.inBrackets);
		Assert.assertNull(e.inFilter);
		Assert.assertNotNull(e.nextSegment);
		Assert.assertEquals("aaa.bbb", e.toString());

		Assert.assertEquals("aaa.bbb & ccc.ddd", filterChain.toString());

		RuleChain f = e.nextSegment;
		Assert.assertEquals(1, f.entries.size());
		e = f.entries.get(0);
		Assert.assertEquals(scan.get(5), e.partition);
		Assert.assertEquals("bbb", e.name);
		Assert.assertEquals(Tokens.NAME, e.getType());
		Assert.assertNull(e.getOperator());
		Assert.assertNull(e.inBrackets);
		Assert.assertNull(e.inFilter);
		Assert.assertNull(e.nextSegment);
		Assert.assertEquals("bbb", e.toString());

		// second expression component
		e = filterChain.entries.get(1);
		// Index 9 is ccc, since index 7 is the & and index 8 the whitespace after it.
		Assert.assertEquals(scan.get(9), e.partition);
		Assert.assertEquals("ccc", e.name);
		Assert.assertEquals(Tokens.NAME, e.getType());
		RuleOperator operation = e.getOperator();
		Assert.assertEquals(Tokens.AND, operation.token);
		Assert.assertEquals(scan.get(7), operation.partition);
		Assert.assertNull(e.inBrackets);
		Assert.assertNull(e.inFilter);
		// The operator sits on ccc while its dotted continuation still goes into nextSegment, and
		// toString shows both.
		Assert.assertNotNull(e.nextSegment);
		Assert.assertEquals("& ccc.ddd", e.toString());

		f = e.nextSegment;
		Assert.assertEquals(1, f.entries.size());
		e = f.entries.get(0);
		Assert.assertEquals(scan.get(11), e.partition);
		Assert.assertEquals("ddd", e.name);
		Assert.assertEquals(Tokens.NAME, e.getType());
		Assert.assertNull(e.getOperator());
		Assert.assertNull(e.inBrackets);
		Assert.assertNull(e.inFilter);
		Assert.assertNull(e.nextSegment);
		Assert.assertEquals("ddd", e.toString());
	}

	@Test
	public void testIncomplete1() {
		Lexer lexer = new Lexer();
		// Ends with a dot and nothing after it.
		List<RulePartition> scan = lexer.scan("xxxx.");
		Assert.assertEquals(2, scan.size());
		Assert.assertEquals(Tokens.DOT, scan.get(1).token);

		// check root entry
		RuleChain root = new Parser(null).parsePhase1And2(scan);
		// The trailing dot is kept in the output even though no name follows it.
		Assert.assertEquals("xxxx.", root.toString());
		List<RulePartition> chain = root.getPartitionChain();
		Assert.assertEquals(2, chain.size());
		checkPartition(scan, chain, 0);
		checkPartition(scan, chain, 1);

		// check first sub segment
		Assert.assertEquals(1, root.entries.size());
		RuleElement e = root.entries.get(0);
		Assert.assertEquals(scan.get(0), e.partition);
		Assert.assertEquals("xxxx", e.name);
		Assert.assertEquals(Tokens.NAME, e.getType());
		Assert.assertNull(e.getOperator());

		Assert.assertNull(e.inBrackets);
		Assert.assertNull(e.inFilter);
		Assert.assertNotNull(e.nextSegment);
		Assert.assertEquals("xxxx.", e.toString());
		Assert.assertEquals("xxxx.", root.toString());

		RuleChain f = e.nextSegment;
		// The dot still creates a nextSegment, but it holds no entries.
		Assert.assertEquals(0, f.entries.size());
	}

	@Test
	public void testIncomplete2() {
		Lexer lexer = new Lexer();
		// A dot followed by an unclosed filter bracket; no closing token is scanned.
		List<RulePartition> scan = lexer.scan("xxxx.[");
		Assert.assertEquals(3, scan.size());
		Assert.assertEquals(Tokens.NAME, scan.get(0).token);
		Assert.assertEquals(Tokens.DOT, scan.get(1).token);
		Assert.assertEquals(Tokens.FILTER_OPEN, scan.get(2).token);

		// check root entry
		RuleChain root = new Parser(null).parsePhase1And2(scan);
		// The output adds the closing bracket that the input lacks.
		Assert.assertEquals("xxxx.[]", root.toString());
		List<RulePartition> chain = root.getPartitionChain();
		// The chain has exactly as many partitions as the scan, so nothing is added for the
		// missing bracket.
		Assert.assertEquals(3, chain.size());
		checkPartition(scan, chain, 0);
		checkPartition(scan, chain, 1);
		checkPartition(scan, chain, 2);

		// check first sub segment
		Assert.assertEquals(1, root.entries.size());
		RuleElement e = root.entries.get(0);
		Assert.assertEquals(scan.get(0), e.partition);
		Assert.assertEquals("xxxx", e.name);
		Assert.assertEquals(Tokens.NAME, e.getType());
		Assert.assertNull(e.getOperator());
		Assert.assertNull(e.inBrackets);
		Assert.assertNull(e.inFilter);
		Assert.assertNotNull(e.nextSegment);
		Assert.assertEquals("xxxx.[]", e.toString());
		Assert.assertEquals("xxxx.[]", root.toString());

		RuleChain f = e.nextSegment;
		Assert.assertEquals(1, f.entries.size());
		e = f.entries.get(0);
		// With no name between the dot and the bracket, the segment's element gets type EMPTY and
		// holds the filter itself.
		Assert.assertEquals(Tokens.EMPTY, e.getType());	
		Assert.assertNull(e.getOperator());
		Assert.assertNull(e.inBrackets);
		Assert.assertNotNull(e.inFilter);	// filter chain
		Assert.assertNull(e.nextSegment);

		RuleChain g = e.inFilter;
		// The filter has no content, so its chain has no entries.
		Assert.assertTrue(g.entries.isEmpty());
	}

	@Test
	public void testIncomplete3() {
		Lexer lexer = new Lexer();
		// Two dots separated only by whitespace, so no name lies between them.
		List<RulePartition> scan = lexer.scan("aaa. .bbb");
		Assert.assertEquals(5, scan.size());
		Assert.assertEquals(Tokens.DOT, scan.get(1).token);
		Assert.assertEquals(Tokens.WS, scan.get(2).token);
		Assert.assertEquals(Tokens.DOT, scan.get(3).token);

		// check root entry
		RuleChain root = new Parser(null).parsePhase1And2(scan);
		checkPartitionChain(scan, root.getPartitionChain());
		// The whitespace between the dots is dropped, but both dots stay in the output.
		Assert.assertEquals("aaa..bbb", root.toString());

		// check first entry
		Assert.assertEquals(1, root.entries.size());
		RuleElement e = root.entries.get(0);
		Assert.assertEquals(scan.get(0), e.partition);
		Assert.assertEquals("aaa", e.name);
		Assert.assertEquals(Tokens.NAME, e.getType());
		Assert.assertNull(e.getOperator());
		Assert.assertNull(e.inBrackets);
		Assert.assertNull(e.inFilter);
		Assert.assertNotNull(e.nextSegment);
		Assert.assertEquals("aaa..bbb", e.toString());
		Assert.assertEquals("aaa..bbb", root.toString());

		RuleChain f = e.nextSegment;
		// The second dot does not open a deeper level; it becomes a DOT-typed element in the same
		// segment as bbb, so this segment has two entries.
		Assert.assertEquals(2, f.entries.size());
		e = f.entries.get(0);
		Assert.assertEquals(Tokens.DOT, e.getType());	
		Assert.assertNull(e.getOperator());
		Assert.assertNull(e.inBrackets);
		Assert.assertNull(e.inFilter);
		// The DOT element has no nextSegment; bbb follows it as a sibling entry rather than nested
		// below it.
		Assert.assertNull(e.nextSegment);

		e = f.entries.get(1);
		Assert.assertEquals(scan.get(4), e.partition);
		Assert.assertEquals("bbb", e.name);
		Assert.assertEquals(Tokens.NAME, e.getType());
		Assert.assertNull(e.inBrackets);
		Assert.assertNull(e.inFilter);
		Assert.assertNull(e.nextSegment);
		Assert.assertEquals("bbb", e.toString());
	}

	/**
	 * Ensure that all partitions are in the partition chain.
	 */
	private void checkPartitionChain(List<RulePartition> scan, List<RulePartition> chain) {
		// Compares each scanned partition with the one at the same index in the chain, so order
		// matters as well as content.
		for (int i = 0; i < scan.size(); i++) {
			checkPartition(scan, chain, i);
		}
		// The size check after the loop catches extra partitions in the chain; a shorter chain
		// already fails inside the loop when get runs past its end.
		Assert.assertEquals(scan.size(), chain.size());
	}

	/**
	 * Compares token and text rather than object identity, so a chain partition only needs
	 * matching fields, and the message names the failing index.
	 */
	private void checkPartition(List<RulePartition> scan, List<RulePartition> root, int i) {
		RulePartition e1 = scan.get(i);
		RulePartition e2 = root.get(i);
		Assert.assertEquals("token failed for " + i, e1.token, e2.token);
		Assert.assertEquals("text failed for " + i, e1.text, e2.text);
	}
}
