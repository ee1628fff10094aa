package de.evbenia.model.ruleparsing.entities.lexer;

import de.evbenia.model.ruleparsing.entities.constants.ITokens;
import de.evbenia.model.ruleparsing.process.Lexer;

/**
 * Represents a lexer rule to identify a certain text structure.
 *
 */
public abstract class AbstractRule {

	public final ITokens token;  //The token to return if a matching text is identified
	
	/**
	 * Creates a new rule with an assigned token.
	 * @param token Return token if rule applies
	 */
	public AbstractRule(ITokens token) {
		// Subclasses return this exact instance on a match. DecimalRule compares results against
		// it with ==.
		this.token = token;
	}
	
	/**
	 * Tries to identify a corresponding text structure starting with the first char read.
	 * If successful the corresponding token is returned, otherwise {@code Tokens.UNDEFINED} is returned.
	 * @param scanner Input stream for scanning
	 * @return Recognized token
	 */
	public ITokens evaluate(Lexer scanner) {
		// A plain call never starts in the continued state.
		return evaluate(scanner, false);
	}
	
	/**
	 * Tries to identify a corresponding text structure starting with the first char read.
	 * If successful the corresponding token is returned, otherwise {@code Tokens.UNDEFINED} is returned.
	 * @param scanner Input stream for scanning
	 * @param continued Continue reading after an end has been reached 
	 * @return Recognized token
	 */
	public abstract ITokens evaluate(Lexer scanner, boolean continued);

}
