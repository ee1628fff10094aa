/*
 * Consumes a run of spaces and tabs as one token. CR and LF don't count here, so a line break ends
 * the run.
 */
package de.evbenia.model.ruleparsing.entities.lexer;

import de.evbenia.model.ruleparsing.entities.constants.ITokens;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.process.Lexer;

/**
 * White space rule for ' ' and '\t'.
 *
 */
public class WSRule extends AbstractRule {
	
	protected StringBuffer fBuffer;
	
	public WSRule(Tokens token) {
		super(token);
	}
	
	@Override
	public ITokens evaluate(Lexer scanner, boolean continued) {
		fBuffer = new StringBuffer();

		int c = scanner.read();
		if (isWhitespace((char)c)) {
			do {
				fBuffer.append((char) c);
				c = scanner.read();
			} while (isWhitespace((char)c));
			// The first character that is not whitespace is handed back so the next rule starts on
			// it.
			scanner.unread(token);
			return token;
		}
		
		scanner.unread(token);
		return Tokens.UNDEFINED;
	}
	
	protected boolean isWhitespace(final char c) {
		return (c == ' ' || c == '\t');
	}

}
