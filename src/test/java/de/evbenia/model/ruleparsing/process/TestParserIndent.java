/*
 * Checks that parsing rule text with scanAndParse and printing it back with toIndentedString keeps
 * the author's layout. Line breaks and leading indentation survive. Trailing spaces before a break
 * are dropped, runs of blank lines shrink to one, and missing closing brackets are appended.
 * toString, by contrast, gives a compact one-line form without the leading whitespace. Each test
 * builds a fresh Parser with a null argument and parses one string, so no state is carried between
 * tests.
 */
package de.evbenia.model.ruleparsing.process;

import de.evbenia.model.ruleparsing.entities.parser.RuleChain;

import org.junit.Assert;
import org.junit.Test;

public class TestParserIndent {
	
	@Test
	public void testEmpty() {
		String text = "";
		
		RuleChain rule = new Parser(null).scanAndParse(text);
		// Empty input still returns a non-null chain, and its indented form is the empty string
		// rather than null.
		Assert.assertEquals("", rule.toIndentedString());
	}
	
	@Test
	public void testToString1a() {
		String text = "aaa. empty(name)";
		
		RuleChain chain = new Parser(null).scanAndParse(text);
		// The space after the dot is on the same line, so both forms drop it and join the segments
		// directly.
		Assert.assertEquals("aaa.empty(name)", chain.toString());
		Assert.assertEquals("aaa.empty(name)", chain.toIndentedString());
	}
	
	@Test
	public void testToString1b() {
		String text = "   aaa. empty(name)";
		
		RuleChain chain = new Parser(null).scanAndParse(text);
		Assert.assertEquals("aaa.empty(name)", chain.toString());
		// Only the indented form keeps the three leading spaces; toString starts at "aaa"
		// regardless of indentation.
		Assert.assertEquals("   aaa.empty(name)", chain.toIndentedString());
	}
	
	@Test
	public void testToString1c() {
		String text = "aaa[ empty(name)]";
		
		RuleChain chain = new Parser(null).scanAndParse(text);
		Assert.assertEquals("aaa[empty(name)]", chain.toString());
		Assert.assertEquals("aaa[empty(name)]", chain.toIndentedString());
	}
	
	@Test
	public void testToString2a() {
		String text = "aaa.\r\n   empty(name)";

		RuleChain rule = new Parser(null).scanAndParse(text);
		Assert.assertEquals("aaa.\r\n   empty(name)", rule.toIndentedString());
	}
	
	@Test
	public void testToString2b() {
		String text = "aaa. \r\n   empty(name)";

		RuleChain rule = new Parser(null).scanAndParse(text);
		// The trailing space before the break vanishes, while the three-space indent of the next
		// line is kept, giving the same output as testToString2a.
		Assert.assertEquals("aaa.\r\n   empty(name)", rule.toIndentedString());
	}

	@Test
	public void testToString2c() {
		String text = "aaa. \r\n   \r\n   empty(name)";

		RuleChain rule = new Parser(null).scanAndParse(text);
		// A whitespace-only line keeps its line break but loses its spaces, so it prints as an
		// empty line.
		Assert.assertEquals("aaa.\r\n\r\n   empty(name)", rule.toIndentedString());
	}
	
	
	@Test
	public void testToString2d() {
		String text = "aaa. \r\n   \r\n   \r\n   empty(name)";

		RuleChain rule = new Parser(null).scanAndParse(text);
		// Two blank lines collapse into one, so the expected output is identical to
		// testToString2c.
		Assert.assertEquals("aaa.\r\n\r\n   empty(name)", rule.toIndentedString());
	}

	
	@Test
	public void testToString3a() {
		String text = "aaa\r\n   .empty(name)";

		RuleChain rule = new Parser(null).scanAndParse(text);
		// Same layout rules when the break falls before the dot instead of after it; the dot moves
		// with the indented line.
		Assert.assertEquals("aaa\r\n   .empty(name)", rule.toIndentedString());
	}
	
	@Test
	public void testToString3b() {
		String text = "aaa \r\n   .empty(name)";

		RuleChain rule = new Parser(null).scanAndParse(text);
		Assert.assertEquals("aaa\r\n   .empty(name)", rule.toIndentedString());
	}

	@Test
	public void testToString3c() {
		String text = "aaa \r\n   \r\n   .empty(name)";

		RuleChain rule = new Parser(null).scanAndParse(text);
		Assert.assertEquals("aaa\r\n\r\n   .empty(name)", rule.toIndentedString());
	}
	
	@Test
	public void testToString3d() {
		String text = "aaa \r\n   \r\n   \r\n   .empty(name)";

		RuleChain rule = new Parser(null).scanAndParse(text);
		Assert.assertEquals("aaa\r\n\r\n   .empty(name)", rule.toIndentedString());
	}


	
	@Test
	public void testToString4a() {
		String text = "aaa\r\n [\r\n  empty(name)]";

		RuleChain rule = new Parser(null).scanAndParse(text);
		// Indentation before the "[" (one space) and before the bracket content (two spaces) is
		// kept separately for each line.
		Assert.assertEquals("aaa\r\n [\r\n  empty(name)]", rule.toIndentedString());
	}
	
	@Test
	public void testToString4b() {
		String text = "aaa\r\n [\r\n  empty(name)\r\n ]";

		RuleChain rule = new Parser(null).scanAndParse(text);
		Assert.assertEquals("aaa\r\n [\r\n  empty(name)\r\n ]", rule.toIndentedString());
	}
	

	@Test
	public void testToString4d() {
		String text = "aaa[ \r\n   \r\n   \r\n   empty(name)]";

		RuleChain rule = new Parser(null).scanAndParse(text);
		Assert.assertEquals("aaa[\r\n\r\n   empty(name)]", rule.toIndentedString());
	}

	@Test
	public void testToString5a() {
		String text = "aaa[empty(name";

		RuleChain rule = new Parser(null).scanAndParse(text);
		// Both brackets are left open, and closers are appended innermost first: ")" for empty,
		// then "]" for the filter.
		Assert.assertEquals("aaa[empty(name)]", rule.toIndentedString());
	}

	@Test
	public void testToString5b() {
		String text = "aaa[empty(name \r\n  ]";

		RuleChain rule = new Parser(null).scanAndParse(text);
		// The missing ")" is inserted directly after "name", before the line break, while the
		// existing "]" keeps its own line and two-space indent.
		Assert.assertEquals("aaa[empty(name)\r\n  ]", rule.toIndentedString());
	}
	
	@Test
	public void testToString5c() {
		String text = "empty(aaa[bool \r\n  )";

		RuleChain rule = new Parser(null).scanAndParse(text);
		// Mirror of testToString5b with the nesting reversed: the missing "]" is inserted inline
		// and the given ")" stays on the next line.
		Assert.assertEquals("empty(aaa[bool]\r\n  )", rule.toIndentedString());
	}
	

	@Test
	public void testToString5d() {
		String text = "empty(";

		RuleChain rule = new Parser(null).scanAndParse(text);
		// An opened bracket with no content is still closed, giving an empty pair for both the
		// function and the filter form.
		Assert.assertEquals("empty()", rule.toIndentedString());
		
		text = "aaa[";
		rule = new Parser(null).scanAndParse(text);
		Assert.assertEquals("aaa[]", rule.toIndentedString());
	}

	
	@Test
	public void testToString6a() {
		String text = "empty( \r\n   name";  

		RuleChain rule = new Parser(null).scanAndParse(text);
		Assert.assertEquals("empty(\r\n   name)", rule.toIndentedString());
	}

	
	@Test
	public void testToString6b() {
		String text = "empty(name\r\n )";  

		RuleChain rule = new Parser(null).scanAndParse(text);
		Assert.assertEquals("empty(name\r\n )", rule.toIndentedString());
	}

	@Test
	public void testToString6c() {
		String text = "empty( \r\n    name1\r\n  ,name2";

		RuleChain rule = new Parser(null).scanAndParse(text);
		// Arguments after a comma are printed with exactly one space after it, and the closing ")"
		// is appended after the last argument.
		Assert.assertEquals("empty(\r\n    name1\r\n  , name2)", rule.toIndentedString());
	}

	@Test
	public void testToString6d() {
		String text = "empty( \r\n    name1\r\n  ,    name2";

		RuleChain rule = new Parser(null).scanAndParse(text);
		// The extra spaces after the comma shrink to one, so the result equals testToString6c.
		Assert.assertEquals("empty(\r\n    name1\r\n  , name2)", rule.toIndentedString());
	}



	@Test
	public void testToStringError1() {
		String text = "aaa[ \r\n   \r\n   \r\n   .empty(name)]";

		RuleChain rule = new Parser(null).scanAndParse(text);
		// A dot directly after the "[" content is flagged as an error, yet the chain still prints
		// with the same whitespace rules as testToString4d.
		Assert.assertTrue(rule.hasErrors());

		Assert.assertEquals("aaa[\r\n\r\n   .empty(name)]", rule.toIndentedString());
	}
	
	
	@Test
	public void testNameAfterFunction() {
		String text = "empty().name";
		
		RuleChain rule = new Parser(null).scanAndParse(text);
		// A name segment after a call's closing bracket stays attached with its dot.
		Assert.assertEquals("empty().name", rule.toIndentedString());
	}

	@Test
	public void testStandaloneBracket() {
		String text = "aaa + (xxx) + name";
		
		RuleChain rule = new Parser(null).scanAndParse(text);
		// A "(" with no name before it is kept as a standalone group, and binary operators keep a
		// single space on each side.
		Assert.assertEquals("aaa + (xxx) + name", rule.toIndentedString());
	}

	
	
}
