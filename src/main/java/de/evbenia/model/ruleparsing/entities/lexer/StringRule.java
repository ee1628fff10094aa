package de.evbenia.model.ruleparsing.entities.lexer;

import de.evbenia.model.ruleparsing.entities.constants.ITokens;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.process.Lexer;

/**
 * Rule to detect a known text sequence that is represented by a {@link ITokens}.
 *
 */
public class StringRule extends AbstractRule {

	protected char[] text;  //The text to screen for
	
	/**
	 * Creates a new text rule based on a known token.
	 * @param token Return token if rule applies, source for {@code text} determination
	 */
	public StringRule(Tokens token) {
		super(token);
		// The token text must be non-empty, since evaluate reads text[0].
		this.text = token.getText().toCharArray();
	}

	@Override
	public ITokens evaluate(Lexer scanner, boolean continued) {
		int c = scanner.read();
		if (c==text[0] && sequenceDetected(scanner, text, continued)) return token;
		else scanner.unread(token);
		return Tokens.UNDEFINED;
	}
	
	protected boolean sequenceDetected(Lexer scanner, char[] seq, boolean continued) {
		int i=1;
		while (i<seq.length) {
			int c = scanner.read();
			// With continued, reaching the end of input partway through counts as a match, e.g.
			// "<" alone for "<=".
			if (c=='\uffff' && continued) return true;
			if (c!=seq[i]) {
				// Pushes back the mismatched char and the i-1 matched chars after the first;
				// evaluate then unreads the first. For ">..<" on ">.x" that is 3 unreads in total.
				scanner.unread(token);
				for (int j=i-1;j>0;j--) { 
					scanner.unread(token);
				}
				return false;
			}
			i++;
		}
		return true;
	}

}
