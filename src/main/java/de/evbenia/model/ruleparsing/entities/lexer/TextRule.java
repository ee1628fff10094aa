/*
 * Reads a double-quoted text: after the opening '"' it scans with continued set up to an unescaped
 * '"', which is kept in fBuffer.
 */
package de.evbenia.model.ruleparsing.entities.lexer;

import de.evbenia.model.ruleparsing.entities.constants.ITokens;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.process.Lexer;

public class TextRule extends NameRule {
	
	private boolean escaped;
	
	public TextRule(Tokens token) {
		super("", token);
		includeEndChar=true;
	}
	
	@Override
	public synchronized ITokens evaluate(Lexer scanner, boolean continued) {
		int c = scanner.read();
		if (c=='"') {
			// Passing true lets the text begin with whitespace and makes an empty "" a match.
			ITokens t = super.evaluate(scanner, true);
			return t;
		} else scanner.unread(token);
		return Tokens.UNDEFINED;
	}

	@Override
	protected boolean isValidChar(char c) {
		
		// A backslash sets escaped, and the next character is accepted whatever it is, including
		// '"'.
		if (c=='\\' && !escaped) {
			escaped=true;
		} else if (escaped) {
			escaped=false;
			return true;
		}
		
		if (c!='"') return true;
		else return false;
	}
	
	@Override
	protected boolean isEndChar(int c) {
		if (c=='"' && !escaped) return true;
		else return false;
	}
	
	/**
	 * Left empty so that spaces and digit words inside quotes are kept.
	 */
	@Override
	protected void trim(Lexer scanner) {
	}
	
}
