/*
 * Reads a run of digits. A space, or any end character, stops the run through isEndChar, while
 * other whitespace marks it ended so later digits are rejected.
 */
package de.evbenia.model.ruleparsing.entities.lexer;

import de.evbenia.model.ruleparsing.entities.constants.Tokens;

public class NumberRule extends NameRule {

	private boolean ended;
	
	public NumberRule(String endChars, Tokens token) {
		super(endChars, token);
		ended = false;
	}
	
	@Override
	protected boolean isValidChar(char c) {

		boolean isDigit = Character.isDigit(c);
		// NameRule's started is set here on the first digit, so any non-digit first character
		// fails the match.
		if (!started) {
			if (isDigit) {
				started = true;
				return true;
			} else {
				return false;
			}
		} else {
			if (isDigit && !ended) return true;
			else if (super.isWhiteSpace(c)) {
				ended = true;
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	protected void reset() {
		// Clears started even when evaluate was called with continued, so every number must begin
		// with a digit.
		started = false;
		ended = false;
	}
	
	@Override
	protected boolean isEndChar(int c) {
		if (c==' ' || super.isEndChar(c)) return true;
		else return false;
	}

}
