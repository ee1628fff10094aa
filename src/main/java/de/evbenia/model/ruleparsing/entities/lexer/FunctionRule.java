/*
 * Matches a name directly followed by '(' as a function call. includeEndChar keeps the parenthesis
 * in fBuffer, so "max(" is the scanned text.
 */
package de.evbenia.model.ruleparsing.entities.lexer;

import de.evbenia.model.ruleparsing.entities.constants.ITokens;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.process.Lexer;

public class FunctionRule extends NameRule {
	
	public FunctionRule(String endChars, ITokens token) {
		super(endChars, token);
		includeEndChar=true;
	}
	
	@Override
	protected boolean isEndChar(int c) {
		// Only '(' ends a function name, so the constructor's endChars act only through
		// isValidChar, where they stop the scan.
		if ((char)c=='(') return true;
		else return false;
	}
	
	@Override
	public synchronized ITokens evaluate(Lexer scanner, boolean continued) {
		ITokens t = super.evaluate(scanner, continued);
		// A scan that stopped for any other reason leaves fBuffer without a trailing '('; it is
		// rewound and reported as UNDEFINED.
		if (Tokens.UNDEFINED.equals(t) || (started && fBuffer.toString().endsWith("("))) {
			return t;
		} else {
			rewind(scanner);
			return Tokens.UNDEFINED;
		}
	}

}
