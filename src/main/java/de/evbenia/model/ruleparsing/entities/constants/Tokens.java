/*
 * Lists every token kind the rule lexer can report, each with its source text, operation priority,
 * an optional i18n description and three flags: operand, fixed string and operator. Constants that
 * stand for values override createOperand to build the matching IOperand, and the rest inherit the
 * default, which returns null. The static helpers filter values() by these flags or return fixed
 * groups of the comparison tokens. removeSpecialChars uses SPECIAL_CHARS to turn a free name into
 * one that contains none of the token characters.
 */
package de.evbenia.model.ruleparsing.entities.constants;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.evaluation.entities.operands.BooleanOperand;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.evaluation.entities.operands.NumberOperand;
import de.evbenia.model.evaluation.entities.operands.TextOperand;

import java.util.ArrayList;
import java.util.List;

public enum Tokens implements ITokens {

	/**
	 * Turns the scanned name text into a NavigationSegment.
	 */
	NAME("NAME", OperationPriorities.SINGLE_ITEM, true, false, false, null) {
		@Override
		public IOperand createOperand(String text) {
			return new NavigationSegment(text);
		}
	},
	
	/**
	 * Looks the text up in Functions, so a name with no matching function yields a null operand
	 * instead of an exception.
	 */
	FUNCTION("FUNCTION", OperationPriorities.SINGLE_ITEM, false, false, false, null ) {
		@Override
		public IOperand createOperand(String text) {
			Functions fnc = Functions.getToken(text);
			return fnc!=null ? fnc.createFunction() : null;
		}
	},
	
	CATEGORY("CATEGORY", OperationPriorities.SINGLE_ITEM, true, false, false, null),
	
	TEXT("TEXT", OperationPriorities.SINGLE_ITEM, true, false, false, null) {
		@Override
		public IOperand createOperand(String text) {
			return new TextOperand(text);
		}
	},
	/**
	 * NUMBER and DECIMAL both pass the raw scanned text to NumberOperand, so "12" and "12.5" are
	 * told apart only by which lexer rule matched.
	 */
	NUMBER("NUMBER", OperationPriorities.SINGLE_ITEM, true, false, false, null) {
		@Override
		public IOperand createOperand(String text) {
			return new NumberOperand(text);
		}
	},
	DECIMAL("DECIMAL", OperationPriorities.SINGLE_ITEM, true, false, false, null) {
		@Override
		public IOperand createOperand(String text) {
			return new NumberOperand(text);
		}
	},
	/**
	 * TRUE and FALSE ignore the scanned text and return a fixed BooleanOperand.
	 */
	TRUE("true", OperationPriorities.SINGLE_ITEM, true, false, false, null) {
		@Override
		public IOperand createOperand(String text) {
			return new BooleanOperand(true);
		}
	},
	FALSE("false", OperationPriorities.SINGLE_ITEM, true, false, false, null) {
		@Override
		public IOperand createOperand(String text) {
			return new BooleanOperand(false);
		}
	},
	
	/**
	 * WS and NL are neither operands nor fixed strings, so getStringTypes and getAllOperators both
	 * skip them.
	 */
	WS("WS", OperationPriorities.SINGLE_ITEM, false, false, false, null),
	NL("NL", OperationPriorities.SINGLE_ITEM, false, false, false, null),
	
	/**
	 * Brackets, the filter brackets and DOT are fixed strings but not operators, so getStringTypes
	 * includes them and getAllOperators does not.
	 */
	BRACKET_OPEN("(", OperationPriorities.SINGLE_ITEM, false, true, false, null),
	BRACKET_CLOSE(")", OperationPriorities.SINGLE_ITEM, false, true, false, null),
	
	FILTER_OPEN("[", OperationPriorities.SINGLE_ITEM, false, true, false, null),
	FILTER_CLOSE("]", OperationPriorities.SINGLE_ITEM, false, true, false, null),
	
	AND("&", OperationPriorities.AND, false, true, true, null),  //and
	OR("|", OperationPriorities.OR, false, true, true, null),//or
	
	PLUS("+", OperationPriorities.ADD, false, true, true, null),
	MINUS("-", OperationPriorities.ADD, false, true, true, null),
	MULT("*", OperationPriorities.MULT, false, true, true, null),
	DIV("/", OperationPriorities.MULT, false, true, true, null),
	
	/**
	 * Only the comparison tokens carry a description key, and every other constant passes null.
	 */
	EQUALS("=", OperationPriorities.EQUATION, false, true, true, I18NKeys.equalsToken),
	/**
	 * getStringTypes returns constants in declaration order, so CONTAINS (">..<") comes before
	 * STARTS_WITH (">..") and GT (">"), which share its leading characters.
	 */
	CONTAINS(">..<", OperationPriorities.EQUATION, false, true, true, I18NKeys.containsToken),
	STARTS_WITH(">..", OperationPriorities.EQUATION, false, true, true, I18NKeys.startsWithToken),
	ENDS_WITH("..<", OperationPriorities.EQUATION, false, true, true, I18NKeys.endsWithToken),
	GTE(">=", OperationPriorities.EQUATION, false, true, true, I18NKeys.gteToken),  //Greater than equals
	GT(">", OperationPriorities.EQUATION, false, true, true, I18NKeys.gtToken),
	LTE("<=", OperationPriorities.EQUATION, false, true, true, I18NKeys.lteToken),
	LT("<", OperationPriorities.EQUATION, false, true, true, I18NKeys.ltToken),
	NOT_EQUALS("!=", OperationPriorities.EQUATION, false, true, true, I18NKeys.nEqualsToken),
	NOT_CONTAINS("!>..<", OperationPriorities.EQUATION, false, true, true, I18NKeys.nContainsToken),
	NOT_STARTS_WITH("!>..", OperationPriorities.EQUATION, false, true, true, I18NKeys.nStartsWithToken),
	NOT_ENDS_WITH("!..<", OperationPriorities.EQUATION, false, true, true, I18NKeys.nEndsWithToken),
	/**
	 * NOT shares OR's priority, not a priority of its own.
	 */
	NOT("!", OperationPriorities.OR, false, true, true, null),
	
	RANGE("..", OperationPriorities.RANGE, false, true, true, null),
	
	DOT(".", OperationPriorities.SINGLE_ITEM, false, true, false, null),
	COMMA(",", OperationPriorities.PARAMETER, false, true, true, null),
	
	/**
	 * EMPTY and ERROR both have empty text, but only EMPTY is flagged as an operand.
	 */
	EMPTY("", OperationPriorities.SINGLE_ITEM, true, false, false, null), //A token representing an empty text
	ERROR("", OperationPriorities.SINGLE_ITEM, false, false, false, null),
	/**
	 * UNDEFINED and EOF have a null priority, so getPriority returns null for them.
	 */
	UNDEFINED("<undefined>", null, false, false, false, null),
	EOF("<eof>", null, false, false, false, null);

	private final String text;
	private final OperationPriorities priority;
	private final boolean isOperand;
	private final boolean isFixStringType;
	private final boolean isOperator;
	private final II18nMsg desc;
	
	/**
	 * Includes the double quote, CR and LF as well as every operator and bracket character.
	 */
	public static final String SPECIAL_CHARS = "([.,)]!=<>\"|&+-*/\r\n";	
	/**
	 * Built on the first call to getAllOperators, after which every caller gets this same list
	 * instance.
	 */
	private static List<Tokens> allOperators = null;


	private Tokens(String text, OperationPriorities priority, boolean isOperand, boolean isFixStringType, boolean isOperator, II18nMsg desc) {
		this.text=text;
		this.priority=priority;
		this.isOperand=isOperand;
		this.isFixStringType=isFixStringType;
		this.isOperator=isOperator;
		this.desc=desc;
	}

	/**
	 * Builds a new list on each call from values(), keeping declaration order and only constants
	 * whose isFixStringType flag is set.
	 */
	public static List<Tokens> getStringTypes() {
		List<Tokens> result = new ArrayList<>();
		for (Tokens t:Tokens.values()) {
			if (t.isFixStringType) result.add(t);
		}
		return result;
	}
	
	/**
	 * Checks whether a name is valid or not by searching the string for special chars.
	 * If the name is not valid all special chars are replaced with a '_' sign.
	 * @param name Input name
	 * @return valid name
	 */
	public static String removeSpecialChars(String name) {
		// Trimming comes first, so outer whitespace is dropped rather than mapped, e.g. " a.b "
		// becomes "a_b". A null name throws NullPointerException here.
		name = name.trim();
		StringBuilder sb = new StringBuilder();
		for (char c : name.toCharArray()) {
			if (Tokens.SPECIAL_CHARS.indexOf(c)<0) sb.append(c);
			else sb.append('_');
		}
		return sb.toString();
	}

	/**
	 * Default for constants without a body: CATEGORY, the structural tokens and the operators
	 * produce no operand.
	 */
	@Override
	public IOperand createOperand(String text) {
		return null;
	}
	
	/**
	 * Returns a new array on each call, with every comparison next to its negated form.
	 */
	public static Tokens[] getEquationTokens() {
		return new Tokens[] { EQUALS, NOT_EQUALS, STARTS_WITH, NOT_STARTS_WITH, ENDS_WITH, NOT_ENDS_WITH, CONTAINS, NOT_CONTAINS, GT, GTE, LT, LTE };
	}
	
	/**
	 * Covers only the four negated comparisons, not the bare NOT token.
	 */
	public static List<Tokens> getNegativeEquationTokens() {
		List<Tokens> tokens = new ArrayList<Tokens>();
		tokens.add(NOT_EQUALS);
		tokens.add(NOT_STARTS_WITH);
		tokens.add(NOT_ENDS_WITH);
		tokens.add(NOT_CONTAINS);
		return tokens;
	}
	/**
	 * Leaves out the text-pattern comparisons (contains, starts with, ends with) and their
	 * negations.
	 */
	public static Tokens[] getNumericEquationTokens() {
		return new Tokens[] {EQUALS, NOT_EQUALS, GT, GTE, LT, LTE };
	}
	
	public static List<Tokens> getAllOperators() {
		if (allOperators==null) {
			allOperators = new ArrayList<Tokens>();
			for (Tokens t: Tokens.values()) {
				if (!t.isOperator) continue;
				allOperators.add(t);
			}
		}
		return allOperators;
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public OperationPriorities getPriority() {
		return priority;
	}

	@Override
	public boolean isOperand() {
		return isOperand;
	}

	@Override
	public boolean isOperator() {
		return isOperator;
	}

	@Override
	public II18nMsg getDesc() {
		return desc;
	}
}
