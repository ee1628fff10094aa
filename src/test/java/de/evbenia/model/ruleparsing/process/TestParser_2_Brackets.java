/*
 * Checks the two steps from text to a tree of rule elements: Lexer.scan splits text into
 * RulePartition tokens, then Parser.parsePhase1And2 turns that list into a RuleChain whose entries
 * are RuleElements. A name followed by "(" lexes as one FUNCTION partition, and the bracket
 * content becomes a nested RuleChain in inBrackets; a "(" with no name gives an element with an
 * empty name. An operator is stored on the element after it, so a chain's first element has none.
 * Most tests also compare getPartitionChain with the lexer's list, showing that parsing keeps
 * every partition, whitespace included, in order.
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

public class TestParser_2_Brackets {
	
	@Test
	public void testInBracketsName() {
		Lexer lexer = new Lexer();
		// The space in "xxxx (" is deliberate, to see how whitespace before an opening bracket is
		// lexed.
		List<RulePartition> list = lexer.scan("xxxx (aaa)");
		
		// Three partitions only: the function opener, "aaa" and ")". The space before "(" gets no
		// WS partition of its own, so index 1 is "aaa".
		Assert.assertEquals(3, list.size());
		Assert.assertEquals(Tokens.BRACKET_CLOSE, list.get(2).token);
		
		RuleChain chain = new Parser(null).parsePhase1And2(list);
		
		checkPartitionChain(list, chain.getPartitionChain());
		
		// toString drops the space between the function name and its bracket.
		Assert.assertEquals("xxxx(aaa)", chain.toString());
		
		Assert.assertEquals(1, chain.entries.size());
		
		RuleElement element = chain.entries.get(0);
		// Elements keep a reference to the very partition they came from, so equality against the
		// lexer's list ties the tree back to source positions.
		Assert.assertEquals(list.get(0), element.partition);
		Assert.assertEquals("xxxx", element.name);
		Assert.assertEquals(Tokens.FUNCTION, element.getType());
		Assert.assertNull(element.getOperator());
		Assert.assertNotNull(element.inBrackets);
		Assert.assertNull(element.inFilter);
		Assert.assertNull(element.nextSegment);
		
		Assert.assertEquals("xxxx(aaa)", element.toString());
		
		// work in brackets
		chain = element.inBrackets;
		// The nested chain holds just the bare name, which points at partition 1 and has type
		// NAME.
		Assert.assertEquals(1, chain.entries.size());
		
		element = chain.entries.get(0);
		Assert.assertEquals(list.get(1), element.partition);
		Assert.assertEquals("aaa", element.name);
		Assert.assertEquals(Tokens.NAME, element.getType());
		Assert.assertNull(element.getOperator());
		Assert.assertNull(element.inBrackets);
		Assert.assertNull(element.inFilter);
		Assert.assertNull(element.nextSegment);
		
		Assert.assertEquals("aaa", element.toString());
	}

	
	@Test
	public void testInBracketsExpression() {
		Lexer lexer = new Lexer();
		// Eight partitions: 0 "xxxx(", 1 WS, 2 "aaa", 3 WS, 4 "&", 5 WS, 6 "bbb", 7 ")". Unlike
		// the space before "(", the space after it does become a WS partition.
		List<RulePartition> list = lexer.scan("xxxx( aaa & bbb)");
		
		Assert.assertEquals(8, list.size());
		Assert.assertEquals(Tokens.WS, list.get(1).token);
		Assert.assertEquals(Tokens.WS, list.get(3).token);
		Assert.assertEquals(Tokens.WS, list.get(5).token);
		Assert.assertEquals(Tokens.BRACKET_CLOSE, list.get(7).token);
		
		RuleChain chain = new Parser(null).parsePhase1And2(list);
		
		checkPartitionChain(list, chain.getPartitionChain());
		
		// The space after "(" is removed in toString, while spaces around "&" are printed as
		// single spaces.
		Assert.assertEquals("xxxx(aaa & bbb)", chain.toString());
		
		Assert.assertEquals(1, chain.entries.size());
		
		RuleElement element = chain.entries.get(0);
		Assert.assertEquals(list.get(0), element.partition);
		Assert.assertEquals("xxxx", element.name);
		Assert.assertEquals(Tokens.FUNCTION, element.getType());
		Assert.assertNull(element.getOperator());
		Assert.assertNotNull(element.inBrackets);
		Assert.assertNull(element.inFilter);
		Assert.assertNull(element.nextSegment);
		
		Assert.assertEquals("xxxx(aaa & bbb)", element.toString());
		
		// work in brackets
		chain = element.inBrackets;
		// Two entries, not three: the "&" does not form its own element but is folded into the
		// element that follows it.
		Assert.assertEquals(2, chain.entries.size());
		
		element = chain.entries.get(0);
		Assert.assertEquals(list.get(2), element.partition);
		Assert.assertEquals("aaa", element.name);
		Assert.assertEquals(Tokens.NAME, element.getType());
		Assert.assertNull(element.getOperator());
		Assert.assertNull(element.inBrackets);
		Assert.assertNull(element.inFilter);
		Assert.assertNull(element.nextSegment);
		
		Assert.assertEquals("aaa", element.toString());

		element = chain.entries.get(1);
		// "bbb" comes from partition 6 and its operator from partition 4, so no element refers to
		// the WS partitions at 1, 3 and 5.
		Assert.assertEquals(list.get(6), element.partition);
		Assert.assertEquals("bbb", element.name);
		Assert.assertEquals(Tokens.NAME, element.getType());
		RuleOperator operation = element.getOperator();
		Assert.assertEquals(Tokens.AND, operation.token);
		Assert.assertEquals(list.get(4), operation.partition);
		Assert.assertNull(element.inBrackets);
		Assert.assertNull(element.inFilter);
		Assert.assertNull(element.nextSegment);
		
		// An element with an operator prints it first, followed by one space and the element's
		// name.
		Assert.assertEquals("& bbb", element.toString());
		
		Assert.assertEquals("aaa & bbb", chain.toString());
	}
	
	
	@Test
	public void testStandaloneBrackets() {
		Lexer lexer = new Lexer();
		List<RulePartition> list = lexer.scan("(1+2)*3");
		
		// No spaces in the source, so every partition is a real token and indices map directly to
		// characters: "(" 0, "1" 1, "+" 2, "2" 3, ")" 4, "*" 5, "3" 6.
		Assert.assertEquals(7, list.size());
		Assert.assertEquals(Tokens.BRACKET_OPEN, list.get(0).token);
		Assert.assertEquals(Tokens.NUMBER, list.get(1).token);
		Assert.assertEquals(Tokens.PLUS, list.get(2).token);
		Assert.assertEquals(Tokens.NUMBER, list.get(3).token);
		Assert.assertEquals(Tokens.BRACKET_CLOSE, list.get(4).token);
		Assert.assertEquals(Tokens.MULT, list.get(5).token);
		Assert.assertEquals(Tokens.NUMBER, list.get(6).token);
		
		RuleChain chain = new Parser(null).parsePhase1And2(list);
		
		checkPartitionChain(list, chain.getPartitionChain());
		
		// Spaces are inserted around operators on output even though the source has none.
		Assert.assertEquals("(1 + 2) * 3", chain.toString());
		
		Assert.assertEquals(2, chain.entries.size());
		
		RuleElement element = chain.entries.get(0);
		Assert.assertEquals(list.get(0), element.partition);
		// A standalone bracket becomes an element with an empty name, anchored on the BRACKET_OPEN
		// partition and carrying its content in inBrackets.
		Assert.assertEquals("", element.name);
		Assert.assertNull(element.getOperator());
		Assert.assertNotNull(element.inBrackets);
		Assert.assertNull(element.inFilter);
		Assert.assertNull(element.nextSegment);
		
		Assert.assertEquals("(1 + 2)", element.toString());
		
		element = chain.entries.get(1);
		// The "* 3" element points at partition 6 and takes its operator from partition 5, the
		// token just before it.
		Assert.assertEquals(list.get(6), element.partition);
		Assert.assertEquals("3", element.name);
		RuleOperator operation = element.getOperator();
		Assert.assertEquals(Tokens.MULT, operation.token);
		Assert.assertEquals(list.get(5), operation.partition);
		
		Assert.assertEquals("* 3", element.toString());

		
		// Go back to the bracket element to inspect its nested chain.
		element = chain.entries.get(0);
		
		// work in brackets
		chain = element.inBrackets;
		Assert.assertEquals(2, chain.entries.size());
		
		element = chain.entries.get(0);
		Assert.assertEquals(list.get(1), element.partition);
		Assert.assertEquals("1", element.toString());

		element = chain.entries.get(1);
		Assert.assertEquals(list.get(3), element.partition);
		Assert.assertEquals("2", element.name);
		operation = element.getOperator();
		Assert.assertEquals(Tokens.PLUS, operation.token);
		Assert.assertEquals(list.get(2), operation.partition);
		
		Assert.assertEquals("+ 2", element.toString());
	}
	
	
	@Test
	public void testInBracketsCascaded() {
		Lexer lexer = new Lexer();
		// Eleven partitions: 0 "xxxx(", 1 "aaa", 2 WS, 3 "&", 4 WS, 5 "bbb(", 6 "ccc", 7 WS, 8
		// ")", 9 WS, 10 ")". Each ")" closes the innermost open bracket.
		List<RulePartition> list = lexer.scan("xxxx(aaa & bbb(ccc ) )");
		
		Assert.assertEquals(11, list.size());
		Assert.assertEquals(Tokens.WS, list.get(2).token);
		Assert.assertEquals(Tokens.WS, list.get(4).token);
		Assert.assertEquals(Tokens.WS, list.get(7).token);
		Assert.assertEquals(Tokens.BRACKET_CLOSE, list.get(8).token);
		Assert.assertEquals(Tokens.WS, list.get(9).token);
		Assert.assertEquals(Tokens.BRACKET_CLOSE, list.get(10).token);
		
		RuleChain chain = new Parser(null).parsePhase1And2(list);
		
		checkPartitionChain(list, chain.getPartitionChain());
		
		// The spaces before each ")" are dropped in the printed form.
		Assert.assertEquals("xxxx(aaa & bbb(ccc))", chain.toString());
		
		Assert.assertEquals(1, chain.entries.size());
		
		RuleElement element = chain.entries.get(0);
		Assert.assertEquals(list.get(0), element.partition);
		Assert.assertEquals("xxxx", element.name);
		Assert.assertEquals(Tokens.FUNCTION, element.getType());
		Assert.assertNull(element.getOperator());
		Assert.assertNotNull(element.inBrackets);
		Assert.assertNull(element.inFilter);
		Assert.assertNull(element.nextSegment);
		
		Assert.assertEquals("xxxx(aaa & bbb(ccc))", element.toString());

		Assert.assertEquals("xxxx(aaa & bbb(ccc))", chain.toString());

		
		chain = element.inBrackets;
		Assert.assertEquals(2, chain.entries.size());
		
		element = chain.entries.get(0);
		Assert.assertEquals(list.get(1), element.partition);
		Assert.assertEquals("aaa", element.name);
		Assert.assertEquals(Tokens.NAME, element.getType());
		Assert.assertNull(element.getOperator());
		Assert.assertNull(element.inBrackets);
		Assert.assertNull(element.inFilter);
		Assert.assertNull(element.nextSegment);
		
		Assert.assertEquals("aaa", element.toString());
		Assert.assertEquals("aaa & bbb(ccc)", chain.toString());

		
		element = chain.entries.get(1);
		Assert.assertEquals(list.get(5), element.partition);
		Assert.assertEquals("bbb", element.name);
		// "bbb(" opens a second nesting level, so this element is a FUNCTION with its own
		// inBrackets although it sits inside another function.
		Assert.assertEquals(Tokens.FUNCTION, element.getType());
		RuleOperator operation = element.getOperator();
		Assert.assertEquals(Tokens.AND, operation.token);
		Assert.assertEquals(list.get(3), operation.partition);
		Assert.assertNotNull(element.inBrackets);
		Assert.assertNull(element.inFilter);
		Assert.assertNull(element.nextSegment);
		

		
		Assert.assertEquals("& bbb(ccc)", element.toString());
		
		// Descend to the second nesting level, which holds the single name from partition 6.
		chain = element.inBrackets;
		Assert.assertEquals(1, chain.entries.size());
		
		element = chain.entries.get(0);
		Assert.assertEquals(list.get(6), element.partition);
		Assert.assertEquals("ccc", element.name);
		Assert.assertEquals(Tokens.NAME, element.getType());
		Assert.assertNull(element.getOperator());
		Assert.assertNull(element.inBrackets);
		Assert.assertNull(element.inFilter);
		Assert.assertNull(element.nextSegment);
		
		Assert.assertEquals("ccc", element.toString());
		Assert.assertEquals("ccc", chain.toString());
	}
	
	
	@Test
	public void testInBracketsCascaded2() {
		Lexer lexer = new Lexer();
		// Ten partitions: 0 "xxxx(", 1 "aaa(", 2 ")", 3 WS, 4 "&", 5 WS, 6 "bbb(", 7 ")", 8 WS, 9
		// ")".
		List<RulePartition> list = lexer.scan("xxxx(aaa() & bbb() )");
		
		Assert.assertEquals(10, list.size());
		Assert.assertEquals(Tokens.BRACKET_CLOSE, list.get(2).token);
		Assert.assertEquals(Tokens.WS, list.get(3).token);
		Assert.assertEquals(Tokens.WS, list.get(5).token);
		Assert.assertEquals(Tokens.BRACKET_CLOSE, list.get(7).token);
		Assert.assertEquals(Tokens.WS, list.get(8).token);
		Assert.assertEquals(Tokens.BRACKET_CLOSE, list.get(9).token);
		
		RuleChain chain = new Parser(null).parsePhase1And2(list);
		
		// Check partition chain
		Assert.assertEquals("xxxx(aaa() & bbb())", chain.toString());
		// Here the partition chain is checked field by field instead of through
		// checkPartitionChain; each FUNCTION partition's text includes its "(".
		List<RulePartition> actual = chain.getPartitionChain();
		
		Assert.assertEquals(10, actual.size());
		
		RulePartition ap = actual.get(0);
		Assert.assertEquals(Tokens.FUNCTION, ap.token);
		Assert.assertEquals("xxxx(", ap.text);
		ap = actual.get(1);
		Assert.assertEquals(Tokens.FUNCTION, ap.token);
		Assert.assertEquals("aaa(", ap.text);
		ap = actual.get(2);
		Assert.assertEquals(Tokens.BRACKET_CLOSE, ap.token);
		Assert.assertEquals(")", ap.text);
		ap = actual.get(3);
		Assert.assertEquals(Tokens.WS, ap.token);
		Assert.assertEquals(" ", ap.text);
		ap = actual.get(4);
		Assert.assertEquals(Tokens.AND, ap.token);
		Assert.assertEquals("&", ap.text);
		ap = actual.get(5);
		Assert.assertEquals(Tokens.WS, ap.token);
		Assert.assertEquals(" ", ap.text);
		ap = actual.get(6);
		Assert.assertEquals(Tokens.FUNCTION, ap.token);
		Assert.assertEquals("bbb(", ap.text);
		ap = actual.get(7);
		Assert.assertEquals(Tokens.BRACKET_CLOSE, ap.token);
		Assert.assertEquals(")", ap.text);
		ap = actual.get(8);
		Assert.assertEquals(Tokens.WS, ap.token);
		Assert.assertEquals(" ", ap.text);
		ap = actual.get(9);
		Assert.assertEquals(Tokens.BRACKET_CLOSE, ap.token);
		Assert.assertEquals(")", ap.text);

		
		Assert.assertEquals(1, chain.entries.size());
		
		RuleElement element = chain.entries.get(0);
		Assert.assertEquals(list.get(0), element.partition);
		Assert.assertEquals("xxxx", element.name);
		Assert.assertEquals(Tokens.FUNCTION, element.getType());
		Assert.assertNull(element.getOperator());
		Assert.assertNotNull(element.inBrackets);
		Assert.assertNull(element.inFilter);
		Assert.assertNull(element.nextSegment);
		
		Assert.assertEquals("xxxx(aaa() & bbb())", element.toString());
		Assert.assertEquals("xxxx(aaa() & bbb())", chain.toString());
		
		
		chain = element.inBrackets;
		Assert.assertEquals(2, chain.entries.size());
		
		element = chain.entries.get(0);
		Assert.assertEquals(list.get(1), element.partition);
		Assert.assertEquals("aaa", element.name);
		Assert.assertEquals(Tokens.FUNCTION, element.getType());
		Assert.assertNull(element.getOperator());
		RuleChain chain2 = element.inBrackets;
		// Empty call brackets give a chain with zero entries rather than a null inBrackets.
		Assert.assertEquals(0, chain2.entries.size());
		Assert.assertNull(element.inFilter);
		Assert.assertNull(element.nextSegment);
		
		Assert.assertEquals("aaa()", element.toString());
		
		element = chain.entries.get(1);
		Assert.assertEquals(list.get(6), element.partition);
		Assert.assertEquals("bbb", element.name);
		Assert.assertEquals(Tokens.FUNCTION, element.getType());
		RuleOperator operation = element.getOperator();
		Assert.assertEquals(Tokens.AND, operation.token);
		Assert.assertEquals(list.get(4), operation.partition);
		// The second call's empty brackets likewise yield an empty, non-null chain.
		chain2 = element.inBrackets;
		Assert.assertEquals(0, chain2.entries.size());
		Assert.assertNull(element.inFilter);
		Assert.assertNull(element.nextSegment);
		
		Assert.assertEquals("& bbb()", element.toString());

		Assert.assertEquals("aaa() & bbb()", chain.toString());
	}
	
	

	@Test
	public void testIncomplete1() {
		Lexer lexer = new Lexer();
		// An unclosed function call scans to a single partition.
		List<RulePartition> list = lexer.scan("xxxx(");
		
		Assert.assertEquals(1, list.size());
		
		RuleChain chain = new Parser(null).parsePhase1And2(list);

		// Check partition chain
		Assert.assertEquals("xxxx()", chain.toString());
		List<RulePartition> actual = chain.getPartitionChain();
		
		// The partition chain keeps only the one real partition; the closing bracket added on
		// output is not added as a partition.
		Assert.assertEquals(1, actual.size());
		
		RulePartition ap = actual.get(0);
		Assert.assertEquals(Tokens.FUNCTION, ap.token);
		Assert.assertEquals("xxxx(", ap.text);

		Assert.assertEquals(1, chain.entries.size());
		
		RuleElement element = chain.entries.get(0);
		Assert.assertEquals(list.get(0), element.partition);
		Assert.assertEquals("xxxx", element.name);
		Assert.assertEquals(Tokens.FUNCTION, element.getType());
		Assert.assertNull(element.getOperator());
		Assert.assertNotNull(element.inBrackets);
		Assert.assertNull(element.inFilter);
		Assert.assertNull(element.nextSegment);
		
		Assert.assertEquals("xxxx()", element.toString());
		
		
		Assert.assertEquals("xxxx()", chain.toString());

		
		chain = element.inBrackets;
		// The nested chain exists but is empty, since nothing followed the "(".
		Assert.assertEquals(0, chain.entries.size());
	}

	
	
	/**
	 * Compares the lists index by index on token and text, so equal content passes even when the
	 * partition objects differ. The loop covers the expected list first, so a shorter actual list
	 * fails on get; the size check afterwards catches an actual list that is longer.
	 */
	private void checkPartitionChain(List<RulePartition> expected, List<RulePartition> actual) {
		for (int i=0; i < expected.size(); i++) {
			RulePartition ep = expected.get(i);
			RulePartition ap = actual.get(i);
			
			// The index in the message shows which partition differs when a comparison fails.
			Assert.assertEquals("token failed for "+i, ep.token, ap.token);
			Assert.assertEquals("text failed for "+i, ep.text, ap.text);
		}
		
		Assert.assertEquals(expected.size(), actual.size());
	}
}
