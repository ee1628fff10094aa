package de.evbenia.model.ruleparsing.entities.lexer;

import de.evbenia.model.ruleparsing.entities.constants.ITokens;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.process.Lexer;

public class NameRule extends AbstractRule {
		
	private final static String WS = " \t\n\r";
	private final String endChars;
	/**
	 * Becomes true once a valid character is read, or at the start when continued is set, which
	 * also lets leading whitespace pass.
	 */
	protected boolean started;
	protected StringBuffer fBuffer;  //Collects the scanned text
	/**
	 * When set, the end character is kept in fBuffer; otherwise it is handed back to the scanner.
	 */
	protected boolean includeEndChar;
	
	public NameRule(String endChars, ITokens token) {
		super(token);
		this.endChars = endChars;
	}
	
	@Override
	public synchronized ITokens evaluate(Lexer scanner, boolean continued) {
		int c;
		fBuffer = new StringBuffer();
		started=continued;
		// reset runs after started is set from continued, so a subclass can override that starting
		// state.
		reset();
		while ((c=scanner.read())!='\uffff') {

			// An unstarted name must not begin with a space, tab, CR or LF.
			if (!started && isWhiteSpace(c)) {
				scanner.unread(token);
				return Tokens.UNDEFINED;
			}

			if (started && isEndChar(c)) {
				if (includeEndChar) fBuffer.append(((char)c));
				else scanner.unread(token);
				break;
			}
			if (!isValidChar((char)c)) {
				started=false;
				scanner.unread(token);
				break;
			} else started=true;
			fBuffer.append(((char)c));
			
		}
		// The end-of-input marker is handed back so later rules can still see it.
		if (c=='\uffff') scanner.unread(token);
			
		if (started) {
			trim(scanner);
			return token;
		} else {
			rewind(scanner);
		}
		
		return Tokens.UNDEFINED;
	}

	/**
	 * Hands back trailing whitespace, then splits off a second space-separated word that is an
	 * integer. For "Item 2", pos1 is 4, so two characters are handed back and fBuffer becomes
	 * "Item".
	 */
	protected void trim(Lexer scanner) {
		int i = 0;
		for (i=0;i<fBuffer.length()-fBuffer.toString().trim().length();i++) {
			scanner.unread(token);
		}
		fBuffer.setLength(fBuffer.toString().trim().length());
		//Check if there are numerical segments suffixes
		String name = fBuffer.toString();		
		int pos1 = name.indexOf(" ");
		if (pos1<0) return;
		int pos2 = name.indexOf(" ", pos1+1);
		if (pos2<0) pos2 = name.length();
		String part = name.substring(pos1, pos2).trim();
		try {
			@SuppressWarnings("unused")
			int no = Integer.parseInt(part);
			for (i=pos1; i<name.length();i++) {
				scanner.unread(token);
			}
			fBuffer.setLength(pos1);
		} catch (NumberFormatException e) {
		}
		
	}

	/**
	 * Resets the scanner through its own rewind and empties the buffer so that no partial text
	 * stays in it.
	 */
	protected void rewind(Lexer scanner) {
		scanner.rewind();
		fBuffer.setLength(0);
	}
	
	protected void reset() {
		
	}
	
	protected boolean isWhiteSpace(int c) {
		if (WS.indexOf(c)>=0) return true;
		else return false;
	}
	
	protected boolean isValidChar(char c) {
		if (endChars.indexOf(c)<0) return true;
		else return false;
	}
	
	protected boolean isEndChar(int c) {
		if (endChars.indexOf(c)>=0) return true;
		else return false;
	}
}
