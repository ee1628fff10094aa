/*
 * Recognizes a decimal as two digit runs joined by '.', scanning each run with NumberRule's logic,
 * e.g. "12.5".
 */
package de.evbenia.model.ruleparsing.entities.lexer;

import de.evbenia.model.ruleparsing.entities.constants.ITokens;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.process.Lexer;

public class DecimalRule extends NumberRule {

	public DecimalRule(String endChars, Tokens token) {
		super(endChars, token);
	}
	
	@Override
	public synchronized ITokens evaluate(Lexer scanner, boolean continued) {
		
		ITokens t = super.evaluate(scanner, continued);
		
		if (token == t) {
			char c = scanner.read();
			if (c == '.') {
				t = super.evaluate(scanner, continued);
				if (token == t) { 
					return t;
				}
			}
			
			// Reached when the dot or the second run is missing, so "12" or "12." reports
			// UNDEFINED and the scanner is rewound.
			rewind(scanner);
		}

		return Tokens.UNDEFINED;
	}

}
