/*
 * Parses a numeric literal from rule text once, in the constructor, and stores it either as an int
 * or as a double. The isInt flag then decides which field every later method reads. An integer
 * literal therefore yields the integer type and an IntegerElement, and anything else yields the
 * decimal type and a DecimalElement.
 */
package de.evbenia.model.evaluation.entities.operands;

import de.evbenia.model.elements.entities.DecimalElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.ITokens;

import java.util.ArrayList;
import java.util.List;

/** Operand representing a number. */
public class NumberOperand extends AbstractOperand {

	private boolean isInt;
	private int intNumber;
	private double doubleNumber;


	/** Evaluates the given string.
	 * @param name	number as string */
	public NumberOperand(String name) {
		// Integer parsing is tried first, so "42" becomes an int while "4.2" or "1e3" falls
		// through to the double; if neither parse succeeds, the operand stays a decimal with value
		// 0.0.
		try {
			intNumber = Integer.parseInt(name);
			isInt = true;
		} catch (NumberFormatException e) {
			// ignore
			try {
				doubleNumber = Double.parseDouble(name);
			} catch (NumberFormatException e2) {
				// ignore
			}
		}
	}


	@Override
	public String getName() {
		if (isInt)
			return ""+intNumber;

		return ""+doubleNumber;
	}


	@Override
	protected TypeDefinition initializeType(ValidationContext ctx) {
		return (isInt ? BaseTypeFactory.getIntegerType() : BaseTypeFactory.getDecimalType());
	}


	public int getIntValue() {
		// Decimals are rounded half up by Math.round, e.g. 2.5 gives 3 and -2.5 gives -2.
		return (int)(isInt ? intNumber : Math.round(doubleNumber));
	}


	@Override
	public boolean isNumericSegment() {
		return true;
	}


	@Override
	public boolean isNegative() {
		return false;
	}


	@Override
	public void setUnary(ITokens unary) {
		// Both fields are negated whatever token is passed, so the active value changes sign.
		intNumber = -intNumber;
		doubleNumber = -doubleNumber;
	}


	@Override
	public List<IElement> evaluateSegment(List<IElement> elements, EvaluationContext ctx) {
		List<IElement> results = new ArrayList<IElement>();

		results.add(isInt ? new IntegerElement(intNumber) : new DecimalElement(doubleNumber));

		return results;
	}


	@Override
	public boolean equals(Object o) {
		if (o instanceof NumberOperand == false)
			return false;

		// Comparison is on the rendered text, so "1" and "1.0" are not equal even though both hash
		// to 1.
		return getName().equals(((NumberOperand)o).getName());
	}


	@Override
	public int hashCode() {
		return getIntValue();
	}
}
