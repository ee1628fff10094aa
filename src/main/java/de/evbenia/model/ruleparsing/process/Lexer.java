package de.evbenia.model.ruleparsing.process;

import de.evbenia.core.logging.Logger;
import de.evbenia.model.ruleparsing.entities.constants.ITokens;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.lexer.AbstractRule;
import de.evbenia.model.ruleparsing.entities.lexer.DecimalRule;
import de.evbenia.model.ruleparsing.entities.lexer.FunctionRule;
import de.evbenia.model.ruleparsing.entities.lexer.NLIndentRule;
import de.evbenia.model.ruleparsing.entities.lexer.NameRule;
import de.evbenia.model.ruleparsing.entities.lexer.NumberRule;
import de.evbenia.model.ruleparsing.entities.lexer.StringRule;
import de.evbenia.model.ruleparsing.entities.lexer.TextRule;
import de.evbenia.model.ruleparsing.entities.lexer.WSRule;
import de.evbenia.model.ruleparsing.entities.parser.RulePartition;

import java.util.ArrayList;
import java.util.List;

/**
 * Lexer analyzing a text of rule script. The scanning
 * process works like this:
 * <ol>
 * <li> Defined rules are used to identify tokens.
 * <li> Rules are tried in their defined order; the first matching rule gives the token.
 * <li> Character sequence up to the input position marks the text of the partition.
 * </ol>
 */
public class Lexer {

	
	/** Constant denoting the end of the script text. */
	public static final char EOF = 0xffff;
	
	/**
	 * The counter is static, so all Lexer instances share it. scan resets it, and partitions are
	 * numbered from 0 in scan order.
	 */
	private static int counter = 0;
	private int start, pos;
	/** Script text that is scanned. */
	private String text;
	
	/** 
	 * Array with every rule needed for text partition
	 * evaluation is defined here. */
	protected static AbstractRule[] fRules;
	
	static {
		List<AbstractRule> rules = new ArrayList<>();
		
		// The first matching rule wins, so the fixed-text rules come before the general ones.
		// DECIMAL is tried before NUMBER, and NAME is the last fallback.
		for(Tokens token: Tokens.getStringTypes())
			rules.add(new StringRule(token));
		
		rules.add(new StringRule(Tokens.TRUE));
		rules.add(new StringRule(Tokens.FALSE));
		
		rules.add(new NLIndentRule(Tokens.NL));
		rules.add(new WSRule(Tokens.WS));
		rules.add(new TextRule(Tokens.TEXT));
		rules.add(new DecimalRule("([.,)]!=<>\"|&+-*/\r\n", Tokens.DECIMAL));
		rules.add(new NumberRule("([.,)]!=<>\"|&+-*/\r\n", Tokens.NUMBER));
		rules.add(new FunctionRule("([.,)]!=<>\"|&+-*/\r\n", Tokens.FUNCTION));
		rules.add(new NameRule("([.,)]!=<>\"|&+-*/\r\n", Tokens.NAME));
		
		fRules = rules.toArray(new AbstractRule[rules.size()]);
	}
	
	/**
	 * Scans the text and returns a list of partitions.
	 * @param text defines the script to be scanned.
	 */ 
	public List<RulePartition> scan(String text) {
		
		this.text = text;
		this.pos = 0;
		this.start = 0;
		counter = 0;
		
		final List<RulePartition> partitions = new ArrayList<>();
		// UNDEFINED partitions are kept in the list. Only EOF ends the loop.
		for(ITokens token=nextToken(); token != Tokens.EOF; token=nextToken()) {
			partitions.add( getRulePartition(token, this.text.substring(start, pos)) );
		}
		
		return partitions;
	}

	/**
	 * Helper method returning the actual token partition
	 * for the parser.
	 * @param token the token.
	 * @param text the text to which the token points.
	 */
	protected RulePartition getRulePartition(ITokens token, String text) {
		return new RulePartition(token, text, this, counter++);
	}

	/**
	 * Returns the next token of the input stream.
	 */
	protected ITokens nextToken() {
		
		start = pos;
		final AbstractRule[] rules = getRules();
		
		for(int i=0; i<rules.length; ++i) {
			final ITokens type = rules[i].evaluate(this);
			
			if(type != Tokens.UNDEFINED)
				return type;
		}
		
		// When no rule matches, one character is consumed. That char becomes a one-char UNDEFINED
		// partition and scanning still advances.
		if(this.read() == EOF)
			return Tokens.EOF;
		
		return Tokens.UNDEFINED;
	}

	/**
	 * Returns the defined lexer rules.
	 */
	protected AbstractRule[] getRules() {
		return fRules;
	}
	
	/**
	 * Returns the next char and increases the pointer.
	 */
	public char read() {
		
		try {
		
			if(text == null || pos >= text.length())
				return EOF;
			
			if(pos < 0) {
				Logger.logInternalError(this, 
						new StringBuilder("Problem lexing text '")
						.append(text)
						.append("' --> try to position at ")
						.append(pos).toString(), null);
				return (char)0;
			}
			
			if(pos > (text.length()-1)) {
				Logger.logInternalError(this, 
						new StringBuilder("Problem lexing text '")
						.append(text)
						.append("' --> try to position at ")
						.append(pos).toString(), null);
				return (char)0;
			}
			
			return text.charAt(pos);
			
		}finally {
			// pos advances on every path, including EOF, so a matching unread is needed after
			// reading past the end.
			pos++;
		}
	}

	/**
	 * Undo last {@code read()}.
	 */
	public void unread(ITokens token) {

		// Unreading past the text start throws. The token is used only in the message.
		pos--;
		
		if(pos < 0) {
			throw new RuntimeException("too much unread. Text: '"+text+"', start="+start+", token= '"+token.getText()+"'");
		}
	}

	/**
	 * Sets the position pointer to the start of the partition.
	 */
	public void rewind() {
		pos = start;
	}

	/**
	 * Returns the text that is scanned.
	 */
	public String getCurrentText() {
		return text;
	}

	/**
	 * Replaces the last i read chars with the given char. 
	 */
	public void replace(char c, int i) {
		
		try {
			final int startIndex = pos-i;
			// Example: text "ab<=c" with pos 4 and replace('x', 2) gives "abxc" with pos 3, just
			// after the x.
			text = text.substring(0, startIndex)+c+text.substring(pos);
			pos = (pos-i)+1;
		}catch(IndexOutOfBoundsException e) {
			// out of range: text and position stay unchanged
		}
	}

}
