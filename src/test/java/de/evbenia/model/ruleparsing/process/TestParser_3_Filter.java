/*
 * Checks how square-bracket filters are split into tokens by Lexer and then nested by
 * Parser.parsePhase1And2 into a tree of RuleChain and RuleElement objects. Each test scans a rule
 * string, asserts the token at key indexes, parses, and then walks the tree level by level. The
 * element before a filter holds the filter's contents in inFilter, an operator such as & is
 * attached to the element after it, and text after a dot goes into nextSegment. Each test also
 * joins the partition chain back into the exact input to show no text is lost, while toString
 * gives a normalised form without stray whitespace.
 */
package de.evbenia.model.ruleparsing.process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.parser.RuleChain;
import de.evbenia.model.ruleparsing.entities.parser.RuleElement;
import de.evbenia.model.ruleparsing.entities.parser.RuleOperator;
import de.evbenia.model.ruleparsing.entities.parser.RulePartition;

import java.util.List;

import org.junit.Test;

/**
 * Each test builds its own Lexer and Parser, so no state is shared between tests; every Parser is
 * created with null, and parsePhase1And2 still runs with it.
 */
public class TestParser_3_Filter {

	@Test
	public void testName() {
		Lexer lexer = new Lexer();
		// The five partitions are "xxxx", a space, "[", "aaa" and "]" at indexes 0 to 4; index 0
		// and 3 are checked below through the elements that point to them.
		List<RulePartition> parts = lexer.scan("xxxx [aaa]");
		
		assertEquals(5, parts.size());
		assertEquals(Tokens.WS,  parts.get(1).token);
		assertEquals(Tokens.FILTER_OPEN, parts.get(2).token);
		assertEquals(Tokens.FILTER_CLOSE,parts.get(4).token);
		
		Parser p = new Parser(null);
		RuleChain chain = p.parsePhase1And2(parts);
		// toString drops the space before the filter, while the partition chain on the next line
		// keeps it, so the two checks together separate rendering from source text.
		assertEquals("xxxx[aaa]", chain.toString());
		checkPartitionChainString("xxxx [aaa]", chain.getPartitionChain());
		
		// first part - not covered in filter
		assertEquals(1, chain.entries.size());
		// The filter does not become a sibling entry; it hangs off the name element, which is why
		// the top-level chain has only one entry.
		RuleElement el = chain.entries.get(0);
		assertEquals(parts.get(0), el.partition);
		assertEquals("xxxx", el.name);
		assertEquals(Tokens.NAME, el.getType());
		assertNull(el.getOperator());
		assertNull(el.inBrackets);
		assertNotNull(el.inFilter);
		assertNull(el.nextSegment);
		// An element's toString includes its filter rendered in brackets after the name.
		assertEquals("xxxx[aaa]", el.toString());
		assertEquals("xxxx[aaa]", chain.toString());
		
		// inner part of filter
		chain = el.inFilter;
		assertEquals(1, chain.entries.size());
		el = chain.entries.get(0);
		// The inner element points at index 3; the brackets at 2 and 4 are consumed as structure
		// and produce no element.
		assertEquals(parts.get(3), el.partition);
		assertEquals("aaa", el.name);
		assertEquals(Tokens.NAME, el.getType());
		assertNull(el.getOperator());
		assertNull(el.inBrackets);
		assertNull(el.inFilter);
		assertNull(el.nextSegment);
		assertEquals("aaa", el.toString());
	}
	
	@Test
	public void testExpression() {
		Lexer lexer = new Lexer();
		// Partitions are "xxxx", "[", "aaa", space, "&", space, "bbb", "]" at indexes 0 to 7.
		List<RulePartition> parts = lexer.scan("xxxx[aaa & bbb]");
		
		assertEquals(8, parts.size());
		assertEquals(Tokens.FILTER_OPEN, parts.get(1).token);
		assertEquals(Tokens.WS, parts.get(3).token);
		assertEquals(Tokens.WS, parts.get(5).token);
		assertEquals(Tokens.FILTER_CLOSE, parts.get(7).token);
		
		Parser p = new Parser(null);
		RuleChain chain = p.parsePhase1And2(parts);
		assertEquals("xxxx[aaa & bbb]", chain.toString());
		checkPartitionChainString("xxxx[aaa & bbb]", chain.getPartitionChain());
		
		// first part - not covered in filter
		assertEquals(1, chain.entries.size());
		RuleElement el = chain.entries.get(0);
		assertEquals(parts.get(0), el.partition);
		assertEquals("xxxx", el.name);
		assertEquals(Tokens.NAME, el.getType());
		assertNull(el.getOperator());
		assertNull(el.inBrackets);
		assertNotNull(el.inFilter);
		assertNull(el.nextSegment);
		assertEquals("xxxx[aaa & bbb]", el.toString());
		assertEquals("xxxx[aaa & bbb]", chain.toString());
		
		// inner part of filter
		chain = el.inFilter;
		// Two entries, not three: the & is not an entry of its own but the operator of the element
		// that follows it.
		assertEquals(2, chain.entries.size());
		el = chain.entries.get(0);
		assertEquals(parts.get(2), el.partition);
		assertEquals("aaa", el.name);
		assertEquals(Tokens.NAME, el.getType());
		assertNull(el.getOperator());
		assertNull(el.inBrackets);
		assertNull(el.inFilter);
		assertNull(el.nextSegment);
		assertEquals("aaa", el.toString());
		
		el = chain.entries.get(1);
		assertEquals(parts.get(6), el.partition);
		assertEquals("bbb", el.name);
		assertEquals(Tokens.NAME, el.getType());
		// The operator belongs to the second operand and points at the & partition at index 4; the
		// first operand has no operator.
		RuleOperator op = el.getOperator();
		assertEquals(Tokens.AND, op.token);
		assertEquals(parts.get(4), op.partition);
		assertNull(el.inBrackets);
		assertNull(el.inFilter);
		assertNull(el.nextSegment);
		// An element with an operator renders as the operator, a space and the name, so joining
		// the chain gives "aaa & bbb".
		assertEquals("& bbb", el.toString());
		
		assertEquals("aaa & bbb", chain.toString());
	}
	
	@Test
	public void testCascaded() {
		Lexer lexer = new Lexer();
		// Partitions are xxxx, [, aaa, space, &, space, bbb, [, ccc, ], space, ], space at indexes
		// 0 to 12.
		List<RulePartition> parts = lexer.scan("xxxx[aaa & bbb[ccc] ] ");
		
		assertEquals(13, parts.size());
		assertEquals(Tokens.FILTER_OPEN, parts.get(1).token);
		assertEquals(Tokens.WS, parts.get(3).token);
		assertEquals(Tokens.WS, parts.get(5).token);
		assertEquals(Tokens.FILTER_OPEN, parts.get(7).token);
		assertEquals(Tokens.FILTER_CLOSE, parts.get(9).token);
		assertEquals(Tokens.WS, parts.get(10).token);
		assertEquals(Tokens.FILTER_CLOSE, parts.get(11).token);
		assertEquals(Tokens.WS, parts.get(12).token);
		
		Parser p = new Parser(null);
		RuleChain chain = p.parsePhase1And2(parts);
		// Both the space before the outer "]" and the trailing space vanish from toString, while
		// the partition chain on the next line still holds them.
		assertEquals("xxxx[aaa & bbb[ccc]]", chain.toString());
		checkPartitionChainString("xxxx[aaa & bbb[ccc] ] ", chain.getPartitionChain());
		
		// first part - not covered in filter
		assertEquals(1, chain.entries.size());
		RuleElement el = chain.entries.get(0);
		assertEquals(parts.get(0), el.partition);
		assertEquals("xxxx", el.name);
		assertEquals(Tokens.NAME, el.getType());
		assertNull(el.getOperator());
		assertNull(el.inBrackets);
		assertNotNull(el.inFilter);
		assertNull(el.nextSegment);
		assertEquals("xxxx[aaa & bbb[ccc]]", el.toString());
		assertEquals("xxxx[aaa & bbb[ccc]]", chain.toString());
		
		// inner part of filter - second level
		chain = el.inFilter;
		assertEquals(2, chain.entries.size());
		el = chain.entries.get(0);
		assertEquals(parts.get(2), el.partition);
		assertEquals("aaa", el.name);
		assertEquals(Tokens.NAME, el.getType());
		assertNull(el.getOperator());
		assertNull(el.inBrackets);
		assertNull(el.inFilter);
		assertNull(el.nextSegment);
		assertEquals("aaa", el.toString());
		// The second-level chain string already contains bbb's own nested filter, so rendering
		// recurses through inFilter.
		assertEquals("aaa & bbb[ccc]", chain.toString());
		
		el = chain.entries.get(1);
		assertEquals(parts.get(6), el.partition);
		assertEquals("bbb", el.name);
		assertEquals(Tokens.NAME, el.getType());
		RuleOperator op = el.getOperator();
		assertEquals(Tokens.AND, op.token);
		assertEquals(parts.get(4), op.partition);
		assertNull(el.inBrackets);
		// Nesting is recursive: bbb owns a third-level chain holding ccc, built from partitions 7
		// to 9.
		assertNotNull(el.inFilter);
		assertNull(el.nextSegment);
		assertEquals("& bbb[ccc]", el.toString());
		
		// inner part of filter - third level
		chain = el.inFilter;
		assertEquals(1, chain.entries.size());
		el = chain.entries.get(0);
		assertEquals(parts.get(8), el.partition);
		assertEquals("ccc", el.name);
		assertEquals(Tokens.NAME, el.getType());
		assertNull(el.getOperator());
		assertNull(el.inBrackets);
		assertNull(el.inFilter);
		assertNull(el.nextSegment);
		assertEquals("ccc", el.toString());
		
		assertEquals("ccc", chain.toString());
	}
	
	@Test
	public void testCascaded2() {
		Lexer lexer = new Lexer();
		// Partitions are xxxx, [, aaa, [, ], space, &, space, bbb, [, space, ], ] at indexes 0 to
		// 12.
		List<RulePartition> parts = lexer.scan("xxxx[aaa[] & bbb[ ]]");
		
		assertEquals(13, parts.size());
		assertEquals(Tokens.FILTER_OPEN, parts.get(1).token);
		assertEquals(Tokens.FILTER_OPEN, parts.get(3).token);
		assertEquals(Tokens.FILTER_CLOSE, parts.get(4).token);
		assertEquals(Tokens.WS, parts.get(5).token);
		assertEquals(Tokens.WS, parts.get(7).token);
		assertEquals(Tokens.FILTER_OPEN, parts.get(9).token);
		assertEquals(Tokens.WS, parts.get(10).token);
		assertEquals(Tokens.FILTER_CLOSE, parts.get(11).token);
		assertEquals(Tokens.FILTER_CLOSE, parts.get(12).token);
		
		Parser p = new Parser(null);
		RuleChain chain = p.parsePhase1And2(parts);
		// "bbb[ ]" renders as "bbb[]" because whitespace alone inside a filter yields no entry.
		assertEquals("xxxx[aaa[] & bbb[]]", chain.toString());
		checkPartitionChainString("xxxx[aaa[] & bbb[ ]]", chain.getPartitionChain());
		
		// first part - not covered in filter
		assertEquals(1, chain.entries.size());
		RuleElement el = chain.entries.get(0);
		assertEquals(parts.get(0), el.partition);
		assertEquals("xxxx", el.name);
		assertEquals(Tokens.NAME, el.getType());
		assertNull(el.getOperator());
		assertNull(el.inBrackets);
		assertNotNull(el.inFilter);
		assertNull(el.nextSegment);
		assertEquals("xxxx[aaa[] & bbb[]]", el.toString());
		assertEquals("xxxx[aaa[] & bbb[]]", chain.toString());
		
		// inner part of filter - second level
		chain = el.inFilter;
		assertEquals(2, chain.entries.size());
		el = chain.entries.get(0);
		assertEquals(parts.get(2), el.partition);
		assertEquals("aaa", el.name);
		assertEquals(Tokens.NAME, el.getType());
		assertNull(el.getOperator());
		assertNull(el.inBrackets);
		// An empty filter gives a non-null inFilter with zero entries, unlike an element without
		// any filter, whose inFilter is null.
		assertEquals(0, el.inFilter.entries.size());
		assertNull(el.nextSegment);
		assertEquals("aaa[]", el.toString());
		
		el = chain.entries.get(1);
		assertEquals(parts.get(8), el.partition);
		assertEquals("bbb", el.name);
		assertEquals(Tokens.NAME, el.getType());
		RuleOperator op = el.getOperator();
		assertEquals(Tokens.AND, op.token);
		assertEquals(parts.get(6), op.partition);
		assertNull(el.inBrackets);
		assertEquals(0, el.inFilter.entries.size());
		assertNull(el.nextSegment);
		assertEquals("& bbb[]", el.toString());
		
		assertEquals("aaa[] & bbb[]", chain.toString());
	}
	
	@Test
	public void testFilterAlone() {
		Lexer lexer = new Lexer();
		// The function name and its opening parenthesis form one FUNCTION partition, since five
		// partitions must still join back to "[size(rel)]" with ")" as BRACKET_CLOSE.
		List<RulePartition> parts = lexer.scan("[size(rel)]");
		
		assertEquals(5, parts.size());
		assertEquals(Tokens.FILTER_OPEN, parts.get(0).token);
		assertEquals(Tokens.FUNCTION, parts.get(1).token);
		assertEquals(Tokens.NAME, parts.get(2).token);
		assertEquals(Tokens.BRACKET_CLOSE, parts.get(3).token);
		assertEquals(Tokens.FILTER_CLOSE, parts.get(4).token);
		
		Parser p = new Parser(null);
		RuleChain chain = p.parsePhase1And2(parts);
		assertEquals("[size(rel)]", chain.toString());
		checkPartitionChainString("[size(rel)]", chain.getPartitionChain());
		
		// first part - not covered in filter
		assertEquals(1, chain.entries.size());
		RuleElement el = chain.entries.get(0);
		// With no name before the filter, the top level gets an EMPTY element with name "" whose
		// only role is to own the filter.
		assertEquals(Tokens.EMPTY, el.getType());
		assertEquals("", el.name);
		assertNull(el.getOperator());
		assertNull(el.inBrackets);
		assertNotNull(el.inFilter);
		assertNull(el.nextSegment);
		assertEquals("[size(rel)]", el.toString());
		// For this single-level input toIndentedString yields the same text as toString.
		assertEquals("[size(rel)]", el.toIndentedString());
		assertEquals("[size(rel)]", chain.toString());
		
		// inner part of filter - size
		chain = el.inFilter;
		assertEquals(1, chain.entries.size());
		el = chain.entries.get(0);
		assertEquals(parts.get(1), el.partition);
		assertEquals("size", el.name);
		assertEquals(Tokens.FUNCTION, el.getType());
		assertNull(el.getOperator());
		assertNull(el.inFilter);
		assertNull(el.nextSegment);
		// Function arguments live in inBrackets, not inFilter; here the one argument is the NAME
		// rel.
		RuleChain inBrackets = el.inBrackets;
		assertEquals(1, inBrackets.entries.size());
		
		// parameter
		RuleElement param = inBrackets.entries.get(0);
		assertEquals(Tokens.NAME, param.getType());
		// The element's name is "size" without the parenthesis, and toString rebuilds "size(rel)"
		// from name and bracket contents.
		assertEquals("size(rel)", el.toString());
	}

	@Test
	public void testFilterAloneWithNext() {
		Lexer lexer = new Lexer();
		// Same as the previous input plus a DOT at index 5 and the NAME "aaa" at index 6.
		List<RulePartition> parts = lexer.scan("[size(rel)].aaa");
		
		assertEquals(7, parts.size());
		assertEquals(Tokens.FILTER_OPEN, parts.get(0).token);
		assertEquals(Tokens.FUNCTION, parts.get(1).token);
		assertEquals(Tokens.NAME, parts.get(2).token);
		assertEquals(Tokens.BRACKET_CLOSE, parts.get(3).token);
		assertEquals(Tokens.FILTER_CLOSE, parts.get(4).token);
		assertEquals(Tokens.DOT, parts.get(5).token);
		assertEquals(Tokens.NAME, parts.get(6).token);
		
		Parser p = new Parser(null);
		RuleChain chain = p.parsePhase1And2(parts);
		assertEquals("[size(rel)].aaa", chain.toString());
		checkPartitionChainString("[size(rel)].aaa", chain.getPartitionChain());
		
		// first part - not covered in filter
		assertEquals(1, chain.entries.size());
		RuleElement el = chain.entries.get(0);
		assertEquals(Tokens.EMPTY, el.getType());
		assertEquals("", el.name);
		assertNull(el.getOperator());
		assertNull(el.inBrackets);
		assertEquals("[size(rel)].aaa", el.toString());
		assertEquals("[size(rel)].aaa", el.toIndentedString());
		assertEquals("[size(rel)].aaa", chain.toString());
		
		// inner part of filter - size
		chain = el.inFilter;
		assertEquals(1, chain.entries.size());
		RuleElement inner = chain.entries.get(0);
		assertEquals(parts.get(1), inner.partition);
		assertEquals("size", inner.name);
		assertEquals(Tokens.FUNCTION, inner.getType());
		assertNull(inner.getOperator());
		assertNull(inner.inFilter);
		assertNull(inner.nextSegment);
		RuleChain inBrackets = inner.inBrackets;
		assertEquals(1, inBrackets.entries.size());
		
		// parameter of function size
		RuleElement param = inBrackets.entries.get(0);
		assertEquals(Tokens.NAME, param.getType());
		assertEquals("size(rel)", inner.toString());
		
		// segment after filter
		chain = el.nextSegment;
		assertEquals(1, chain.entries.size());
		el = chain.entries.get(0);
		assertEquals(parts.get(6), el.partition);
		assertEquals("aaa", el.name);
		assertEquals(Tokens.NAME, el.getType());
		assertNull(el.getOperator());
		assertNull(el.inBrackets);
		assertNull(el.inFilter);
		assertNull(el.nextSegment);
		assertEquals("aaa", el.toString());
	}
	
	@Test
	public void testIncomplete1() {
		Lexer lexer = new Lexer();
		// An unclosed filter gives only two partitions, "xxxx" and "[".
		List<RulePartition> parts = lexer.scan("xxxx[");
		
		assertEquals(2, parts.size());
		assertEquals(Tokens.FILTER_OPEN, parts.get(1).token);
		
		Parser p = new Parser(null);
		RuleChain chain = p.parsePhase1And2(parts);
		// toString adds the missing "]" while the partition chain still gives "xxxx[", so the
		// parser closes an open filter at end of input without adding a partition.
		assertEquals("xxxx[]", chain.toString());
		checkPartitionChainString("xxxx[", chain.getPartitionChain());
		
		// first part - not covered in filter
		assertEquals(1, chain.entries.size());
		RuleElement el = chain.entries.get(0);
		assertEquals(parts.get(0), el.partition);
		assertEquals("xxxx", el.name);
		assertEquals(Tokens.NAME, el.getType());
		assertNull(el.getOperator());
		assertNull(el.inBrackets);
		assertNotNull(el.inFilter);
		assertNull(el.nextSegment);
		assertEquals("xxxx[]", el.toString());
		assertEquals("xxxx[]", chain.toString());
		
		// inner part of filter - empty
		chain = el.inFilter;
		// The never-closed filter still gets a non-null, empty chain.
		assertEquals(0, chain.entries.size());
	}
	
	@Test
	public void testDoubleFilter() {
		Lexer lexer = new Lexer();
		// Two unclosed filters: partitions "xxxx", "[", "[".
		List<RulePartition> parts = lexer.scan("xxxx[[");
		
		assertEquals(3, parts.size());
		assertEquals(Tokens.NAME, parts.get(0).token);
		assertEquals(Tokens.FILTER_OPEN, parts.get(1).token);
		assertEquals(Tokens.FILTER_OPEN, parts.get(2).token);
		
		Parser p = new Parser(null);
		RuleChain chain = p.parsePhase1And2(parts);
		// Both open filters are closed in the rendering, giving "xxxx[[]]".
		assertEquals("xxxx[[]]", chain.toString());
		checkPartitionChainString("xxxx[[", chain.getPartitionChain());
		
		// first part - not covered in filter
		assertEquals(1, chain.entries.size());
		RuleElement el = chain.entries.get(0);
		assertEquals(parts.get(0), el.partition);
		assertEquals("xxxx", el.name);
		assertEquals(Tokens.NAME, el.getType());
		assertNull(el.getOperator());
		assertNull(el.inBrackets);
		assertNotNull(el.inFilter);
		assertNull(el.nextSegment);
		assertEquals("xxxx[[]]", el.toString());
		assertEquals("xxxx[[]]", chain.toString());
		
		// inner part of filter - empty string (coming from one filter)
		chain = el.inFilter;
		assertEquals(1, chain.entries.size());
		el = chain.entries.get(0);
		// A filter that opens straight inside another has no name before it, so it gets an EMPTY
		// owner element, as at top level in testFilterAlone.
		assertEquals(Tokens.EMPTY, el.getType());
		
		// inner part of filter - empty string (coming from second filter)
		chain = el.inFilter;
		assertEquals(0, chain.entries.size());
	}
	
	/**
	 * Joins the text of each partition in order and compares it with the input, proving
	 * getPartitionChain keeps every partition, whitespace included, in source order; an empty list
	 * joins to "".
	 */
	private void checkPartitionChainString(String exp, List<RulePartition> list) {
		StringBuilder sb = new StringBuilder();
		for (RulePartition part : list) {
			sb.append(part.text);
		}
		assertEquals(exp, sb.toString());
	}
}
