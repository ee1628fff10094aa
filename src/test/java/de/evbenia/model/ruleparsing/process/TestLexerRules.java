/*
 * Pins down how `Lexer.scan` splits a rule string into `RulePartition` tokens, each with its token
 * kind and its exact source text. The tests cover where names, numbers and decimals end and which
 * characters close them. They also cover when a name followed by a bracket becomes one function
 * token, and how quoted text swallows special characters and escapes. Whitespace and line breaks
 * are separated into their own tokens. Each case builds a fresh `Lexer` and checks the full
 * partition list in order.
 */
package de.evbenia.model.ruleparsing.process;

import static org.junit.Assert.assertEquals;

import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.parser.RulePartition;

import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class TestLexerRules {
	
	/**
	 * Characters that end a name or number and come out as their own one-character partition. `\r`
	 * and `\n` are tested one at a time by the loops, not as a pair. `(` is absent because it
	 * merges with a preceding name into a function token.
	 */
	public static final String SPECIAL_CHARS = "[.,)]!=<>\"|&+-*/\r\n";
	
	@Test
	public void testScanEmpty() {
		// Empty input yields an empty list rather than a single empty partition.
		List<RulePartition> list = new Lexer().scan("");
		Assert.assertEquals(0, list.size());
	}

	@Test
	public void testScanNameRule() {
		List<RulePartition> list = new Lexer().scan("aaa");
		Assert.assertEquals(1, list.size());
		Assert.assertEquals(Tokens.NAME, list.get(0).token);
		Assert.assertEquals("aaa", list.get(0).text);
	}
	
	@Test
	public void testScanNameRule2() {
		List<RulePartition> list = new Lexer().scan("xxxx=aaa");
		Assert.assertEquals(3, list.size());
		Assert.assertEquals(Tokens.NAME, list.get(0).token);
		Assert.assertEquals("xxxx", list.get(0).text);
		
		Assert.assertEquals(Tokens.EQUALS, list.get(1).token);
		Assert.assertEquals("=",list.get(1).text);
		
		Assert.assertEquals(Tokens.NAME, list.get(2).token);
		Assert.assertEquals("aaa", list.get(2).text);	
	}
	
	@Test
	public void testScanNameRuleWithFollowingSpecChar() {
		// Each special character is appended to "aa a". The inner space stays part of the name,
		// and the appended character is always the second and last partition.
		for (char c : SPECIAL_CHARS.toCharArray()) {
			String text = "aa a" + c;
			List<RulePartition> list = new Lexer().scan(text);
			assertEquals("failed for " + c, 2, list.size());
			assertEquals("failed for " + c, Tokens.NAME, list.get(0).token);
			assertEquals("failed for " + c, "aa a", list.get(0).text);
			assertEquals("failed for " + c,""+c, list.get(1).text);
		}
	}
	
	@Test
	public void testScanNameRuleWithFollowingIncompleteToken() {
		// `!` followed by a space stays a lone NOT token even though `!=` exists. The lexer does
		// not wait for a second character that never comes.
		String text = "aa a! ";
		List<RulePartition> list = new Lexer().scan(text);
		assertEquals(3, list.size());
		assertEquals(Tokens.NAME, list.get(0).token);
		assertEquals("aa a", list.get(0).text);
		assertEquals(Tokens.NOT, list.get(1).token);
		assertEquals("!", list.get(1).text);
		assertEquals(Tokens.WS, list.get(2).token);
		assertEquals(" ", list.get(2).text);
		
		// `!>` is not a combined operator, so it splits into NOT then GT.
		text = "aa a!> ";
		list = new Lexer().scan(text);
		assertEquals(4, list.size());
		assertEquals(Tokens.NAME, list.get(0).token);
		assertEquals("aa a", list.get(0).text);
		assertEquals(Tokens.NOT, list.get(1).token);
		assertEquals("!", list.get(1).text);
		assertEquals(Tokens.GT, list.get(2).token);
		assertEquals(">", list.get(2).text);
		assertEquals(Tokens.WS, list.get(3).token);
		assertEquals(" ", list.get(3).text);
	}
	
	@Test
	public void testScanFunctionRule() {
		List<RulePartition> list = new Lexer().scan("aaa(");
		Assert.assertEquals(1, list.size());
		Assert.assertEquals(Tokens.FUNCTION, list.get(0).token);
		Assert.assertEquals("aaa(", list.get(0).text);
	}
	
	@Test
	public void testScanFunctionRule2() {
		// Whitespace between a name and `(` is folded into the FUNCTION text, giving "aaa (" as
		// one partition.
		List<RulePartition> list = new Lexer().scan("aaa (");
		Assert.assertEquals(1, list.size());
		Assert.assertEquals(Tokens.FUNCTION, list.get(0).token);
		Assert.assertEquals("aaa (", list.get(0).text);
	}

	@Test
	public void testScanFunctionRule3() {
		// A number cannot start a function call: "123(" gives NUMBER then a separate BRACKET_OPEN.
		List<RulePartition> list = new Lexer().scan("123(");
		Assert.assertEquals(2, list.size());
		Assert.assertEquals(Tokens.NUMBER, list.get(0).token);
		Assert.assertEquals("123", list.get(0).text);
		Assert.assertEquals(Tokens.BRACKET_OPEN, list.get(1).token);
		Assert.assertEquals("(", list.get(1).text);
	}

	@Test
	public void testScanNumberRule() {
		// A dot with no digit after it does not make a decimal. "123." yields NUMBER "123"
		// followed by DOT.
		List<RulePartition> list = new Lexer().scan("xxxx=123.");
		Assert.assertEquals(4, list.size());
		Assert.assertEquals(Tokens.NAME, list.get(0).token);
		Assert.assertEquals("xxxx", list.get(0).text);
		
		Assert.assertEquals(Tokens.EQUALS, list.get(1).token);
		Assert.assertEquals("=",list.get(1).text);

		Assert.assertEquals(Tokens.NUMBER, list.get(2).token);
		Assert.assertEquals("123", list.get(2).text);

		Assert.assertEquals(Tokens.DOT, list.get(3).token);
		Assert.assertEquals(".", list.get(3).text);

		list = new Lexer().scan("xxxx=123. ");
		Assert.assertEquals(5, list.size());
		Assert.assertEquals(Tokens.NAME, list.get(0).token);
		Assert.assertEquals("xxxx", list.get(0).text);
		
		Assert.assertEquals(Tokens.EQUALS, list.get(1).token);
		Assert.assertEquals("=",list.get(1).text);

		Assert.assertEquals(Tokens.NUMBER, list.get(2).token);
		Assert.assertEquals("123", list.get(2).text);

		Assert.assertEquals(Tokens.DOT, list.get(3).token);
		Assert.assertEquals(".", list.get(3).text);

		Assert.assertEquals(Tokens.WS, list.get(4).token);
		Assert.assertEquals(" ", list.get(4).text);

		// Every special character closes a number the same way it closes a name, leaving exactly
		// two partitions.
		for (char c : SPECIAL_CHARS.toCharArray()) {
			String text = "123" + c;
			
			list = new Lexer().scan(text);
			assertEquals("failed for " + c, 2, list.size());

			assertEquals("failed for " + c, Tokens.NUMBER, list.get(0).token);
			assertEquals("failed for " + c, "123", list.get(0).text);
			
			assertEquals("failed for " + c, ""+c, list.get(1).text);
		}
	}

	@Test
	public void testScanDecimalRule() {
		for (char c : SPECIAL_CHARS.toCharArray()) {
			// With a digit after the dot, "123.2" stays one DECIMAL partition, and the special
			// character after it is the fourth partition.
			String text = "xxxx=123.2" + c;
			List<RulePartition> list = new Lexer().scan(text);
			assertEquals("failed for " + c, 4, list.size());

			Assert.assertEquals(Tokens.NAME, list.get(0).token);
			Assert.assertEquals("xxxx", list.get(0).text);
			
			Assert.assertEquals(Tokens.EQUALS, list.get(1).token);
			Assert.assertEquals("=",list.get(1).text);

			assertEquals("failed for " + c, Tokens.DECIMAL, list.get(2).token);
			assertEquals("failed for " + c, "123.2", list.get(2).text);

			assertEquals("failed for " + c, ""+c, list.get(3).text);
		}
	}
	
	@Test
	public void testScanTextRule() {
		// Inside quotes, all special characters, including `\r\n`, are part of the TEXT. The
		// partition text keeps both quote marks.
		String text = "\" aaa [.,)]!=<>|&+-*/\r\n xxx\"";
		List<RulePartition> list = new Lexer().scan(text);
		Assert.assertEquals(1, list.size());
		Assert.assertEquals(Tokens.TEXT, list.get(0).token);
		Assert.assertEquals(text, list.get(0).text);
	}
	@Test
	public void testScanTextRule2() {
		// The closing quote ends the TEXT, and the following letters start a new NAME with no
		// separator needed.
		String text = "\" dd dd \"name";
		List<RulePartition> list = new Lexer().scan(text);
		Assert.assertEquals(2, list.size());
		Assert.assertEquals(Tokens.TEXT, list.get(0).token);
		Assert.assertEquals("\" dd dd \"", list.get(0).text);
		
		Assert.assertEquals(Tokens.NAME, list.get(1).token);
		Assert.assertEquals("name", list.get(1).text);
	}
	@Test
	public void testScanTextRule3() {
		// An unterminated quote still produces a TEXT partition running to the end of input, with
		// no error partition.
		String text = "\" dd dd ";
		List<RulePartition> list = new Lexer().scan(text);
		Assert.assertEquals(1, list.size());
		Assert.assertEquals(Tokens.TEXT, list.get(0).token);
		Assert.assertEquals("\" dd dd ", list.get(0).text);
	}
	@Test
	public void testScanTextRule4() {
		// The Java literal holds a backslash before a quote. That escaped quote does not close the
		// text, so the whole input is one TEXT.
		String text = "\" dd \\\"dd \"";
		List<RulePartition> list = new Lexer().scan(text);
		Assert.assertEquals(1, list.size());
		Assert.assertEquals(Tokens.TEXT, list.get(0).token);
		Assert.assertEquals(text, list.get(0).text);
	}
	@Test
	public void testScanTextRule5() {
		// A backslash escape is not translated: the partition text still contains the backslash
		// and the letter t exactly as written.
		String text = "\" dd \\tdd \"";
		List<RulePartition> list = new Lexer().scan(text);
		Assert.assertEquals(1, list.size());
		Assert.assertEquals(Tokens.TEXT, list.get(0).token);
		Assert.assertEquals(text, list.get(0).text);
	}

	@Test
	public void testScanWSRule() {
		// Leading, trailing and doubled whitespace become separate WS partitions. A single space
		// between words stays inside the NAME "aa bb", while the two spaces before `[` do not.
		String text = " aa bb  [ cc ";
		List<RulePartition> list = new Lexer().scan(text);
		Assert.assertEquals(7, list.size());
		
		Assert.assertEquals(Tokens.WS, list.get(0).token);
		Assert.assertEquals(" ", list.get(0).text);

		Assert.assertEquals(Tokens.NAME, list.get(1).token);
		Assert.assertEquals("aa bb", list.get(1).text);

		Assert.assertEquals(Tokens.WS, list.get(2).token);
		Assert.assertEquals("  ", list.get(2).text);

		Assert.assertEquals(Tokens.FILTER_OPEN, list.get(3).token);
		Assert.assertEquals("[", list.get(3).text);

		Assert.assertEquals(Tokens.WS, list.get(4).token);
		Assert.assertEquals(" ", list.get(4).text);

		Assert.assertEquals(Tokens.NAME, list.get(5).token);
		Assert.assertEquals("cc", list.get(5).text);

		Assert.assertEquals(Tokens.WS, list.get(6).token);
		Assert.assertEquals(" ", list.get(6).text);
		
	}

	@Test
	public void testScanNLRule() {
		// Each of `\r`, `\n` and `\r\n` is one NL partition. `\r\n` is not split into two line
		// breaks, so all three inputs give five partitions.
		for (String nl : new String[] {"\r", "\n", "\r\n"}) {
			String text = "aa  " + nl + "  bb";
	
			List<RulePartition> list = new Lexer().scan(text);
			Assert.assertEquals(5, list.size());

			Assert.assertEquals(Tokens.NAME, list.get(0).token);
			Assert.assertEquals("aa", list.get(0).text);

			Assert.assertEquals(Tokens.WS, list.get(1).token);
			Assert.assertEquals("  ", list.get(1).text);

			Assert.assertEquals(Tokens.NL, list.get(2).token);
			Assert.assertEquals(nl, list.get(2).text);

			Assert.assertEquals(Tokens.WS, list.get(3).token);
			Assert.assertEquals("  ", list.get(3).text);

			Assert.assertEquals(Tokens.NAME, list.get(4).token);
			Assert.assertEquals("bb", list.get(4).text);
		}
	}
	
	@Test
	public void testScanStringRule() {
		for (Tokens token : Tokens.getStringTypes()) {
			String txt = token.getText();
			// `(` is skipped because "aa  (" would merge into one FUNCTION partition, as
			// testScanFunctionRule2 shows, breaking the five-partition pattern.
			if (token == Tokens.BRACKET_OPEN) {
				continue;
			}
			// Two spaces on each side make the expected WS text "  ". The operator text must come
			// back unchanged as its own token.
			String text = "aa  " + txt + "  bb";
			List<RulePartition> list = new Lexer().scan(text);
			assertEquals("failed for " + txt, 5, list.size());

			Assert.assertEquals(Tokens.NAME, list.get(0).token);
			Assert.assertEquals("aa", list.get(0).text);

			Assert.assertEquals(Tokens.WS, list.get(1).token);
			Assert.assertEquals("  ", list.get(1).text);

			Assert.assertEquals(token, list.get(2).token);
			Assert.assertEquals(txt, list.get(2).text);

			Assert.assertEquals(Tokens.WS, list.get(3).token);
			Assert.assertEquals("  ", list.get(3).text);

			Assert.assertEquals(Tokens.NAME, list.get(4).token);
			Assert.assertEquals("bb", list.get(4).text);
		}
	}

	@Test
	public void testScanMinusNumber() {
		// A leading minus is never folded into the number. "-12" gives MINUS then NUMBER "12".
		String text = "-12";
		List<RulePartition> list = new Lexer().scan(text);
		Assert.assertEquals(2, list.size());
		
		Assert.assertEquals(Tokens.MINUS, list.get(0).token);
		Assert.assertEquals(Tokens.NUMBER, list.get(1).token);
		Assert.assertEquals("12", list.get(1).text);
	}

	@Test
	public void testScanMinusNumber2() {
		// The minus stays separate even after a comma, where it could only be a sign: "1,-12"
		// gives four partitions.
		String text = "1,-12";
		List<RulePartition> list = new Lexer().scan(text);
		Assert.assertEquals(4, list.size());
		
		Assert.assertEquals(Tokens.NUMBER, list.get(0).token);
		Assert.assertEquals("1", list.get(0).text);
		Assert.assertEquals(Tokens.COMMA, list.get(1).token);
		Assert.assertEquals(Tokens.MINUS, list.get(2).token);
		Assert.assertEquals(Tokens.NUMBER, list.get(3).token);
		Assert.assertEquals("12", list.get(3).text);
	}

}
