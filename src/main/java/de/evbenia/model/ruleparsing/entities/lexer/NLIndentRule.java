/*
 * Reports one newline token for "\r\n", a lone '\r' or a lone '\n'.
 */
package de.evbenia.model.ruleparsing.entities.lexer;

import de.evbenia.model.ruleparsing.entities.constants.ITokens;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.process.Lexer;

/**
 * New line rule for '\r', '\n' or entire "\r\n" sequences.
 *
 */
public class NLIndentRule extends AbstractRule {
	
	public NLIndentRule(Tokens token) {
		super(token);
	}

	@Override
	public ITokens evaluate(Lexer scanner, boolean continued) {
		int c = scanner.read();
		if (c=='\r') {
			c = scanner.read();
			if (c=='\n') {
			} else {
				// The character after a lone '\r' is handed back so the next rule still sees it.
				scanner.unread(token);
			}
			return token;
		} else if (c=='\n') {
			return token;
		} else {
			// Any first character other than CR or LF is handed back, and the rule reports
			// UNDEFINED.
			scanner.unread(token);
		}
		return Tokens.UNDEFINED;
	}

}
