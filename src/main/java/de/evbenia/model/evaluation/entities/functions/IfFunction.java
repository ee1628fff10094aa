package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.IfElement;
import de.evbenia.model.evaluation.entities.operands.AbstractOperand;
import de.evbenia.model.evaluation.entities.operands.BooleanOperand;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.NumberOperand;
import de.evbenia.model.evaluation.entities.operands.TextOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.INumericTypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the OCL-like 'if' function.
 * It has at least one parameter representing the boolean condition.
 * Preferably a second and a third parameter are used to actually have
 * the if functionality. If an else path is missing the function works
 * as 'then' wherefore all input elements are returned.
 * The correct usage for simple evaluations is '<any valid path>.if(<id>.<parameter>)'.
 * For more complex evaluations a valid path followed by a '.if' is expected.
 * Parameters can be a simple attribute value, a number value, an abstract expression, a '.then' or an '.else'.
 */
public class IfFunction extends Function {
	
	protected boolean orAndOperation = false;
	
	/**
	 * Create an function by using a name token.
	 * @param token
	 */
	public IfFunction(Functions token) {
		super(token);
	}
	
	/**
	 * If a then and an else parameter path is used and both work on the same
	 * property type then this property is returned.
	 */
	@Override
	public IOperand getThisOrNextRelevantSegment() {
		PropertyDefinition pd1 = operands.size() > 1 ? operands.get(1).getResultingPropDef() : null;
		PropertyDefinition pd2 = operands.size() > 2 ? operands.get(2).getResultingPropDef() : null;
		// This returns this segment when the then path has a property and there is no else path or
		// it has the identical property. Otherwise the search moves on to the next segment.
		return pd1 != null && (operands.size() <= 2 || pd1 == pd2) ? this : nextSegment != null ? ((AbstractOperand)nextSegment).getThisOrNextRelevantSegment() : null;
	}
	
	/**
	 * If a then and an else parameter path is used and both are referencing elements of the same type
	 * then this type is returned.
	 */
	@Override
	protected TypeDefinition initializeType(ValidationContext ctx) {
		if (operands.size() > 1) {
			TypeDefinition td = null;
			// Only the branch parameters count, and the condition at index 0 is skipped.
			for (int i=1; i<operands.size(); i++) {
				TypeDefinition opTd = operands.get(i).getResultingType();
				if (td == null) {
					td = opTd;
				} else if ((td instanceof INumericTypeDefinition && opTd instanceof INumericTypeDefinition) ||
						td == opTd) {
					continue;
				} else {
					return null;
				}
			}
			return td;
		}
		// With no branches, the result type is unknown.
		return null;
	}
	
	/**
	 * If a then and an else parameter path is used and both are referencing elements with the same property
	 * then this property is returned.
	 */
	@Override
	public PropertyDefinition getSegmentPropDef() {
		if (operands.size() > 1) {
			PropertyDefinition pd = null;
			for (int i=1; i<operands.size(); i++) {
				PropertyDefinition opPd = operands.get(i).getResultingPropDef();
				if (pd == null) {
					pd = opPd;
				} else if (pd == opPd) {
					continue;
				} else {
					return null;
				}
			}
			return pd;
		}
		return null;
	}
	
	/**
	 * An If or IfElse function has a boolean result if both its parameters are booleans.
	 */
	@Override
	public boolean isBooleanSegment() {
		// With only the condition parameter, this check holds vacuously. The same applies to the
		// numeric and date checks.
		for (int i=1; i<operands.size(); i++) {
			if (!operands.get(i).isBooleanType()) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * An If or IfElse function has a numeric result if both its parameters are numerical values.
	 */
	@Override
	public boolean isNumericSegment() {
		for (int i=1; i<operands.size(); i++) {
			if (!operands.get(i).isNumericType()) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * An If or IfElse function has a date result if both its parameters are dates.
	 */
	@Override
	public boolean isDateSegment() {
		for (int i=1; i<operands.size(); i++) {
			if (!operands.get(i).isDateType()) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * If the first parameter is true its true-path is executed and returned.
	 * If it is false, its false-path is executed and the result is returned.
	 * If an else path is missing the original list is returned.
	 */
	@Override
	public List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) throws EvaluationException {
		List<IElement> results = new ArrayList<IElement>();
		if (!operands.isEmpty()) {
			IOperand cOperand = operands.get(0);
			if (cOperand == null) {
				throw new EvaluationException(EvaluationMessage.RuleProblem);
			}
			//get the boolean result
			List<IElement> conditions = cOperand.evaluate(elements, ctx);
			if (conditions == null) {
				return results;
			}
			boolean isTrue = false;
			for (IElement value : conditions) {
				// The condition is the OR of all its values. An empty condition list takes the
				// false path.
				isTrue |= value.getBooleanValue();
			}
			//return the true sub-path
			if (isTrue) {
				if (operands.size() > 1 && operands.get(1) != null) {
					IOperand operand = operands.get(1);
					for (IElement element : operand.evaluate(elements, ctx)) {
						results.add(new IfElement(element, operand));
					}
				} else {
					// A true condition without a then path gives an empty result.
					return results;
				}
			//or false sub-path
			} else {
				if (operands.size() > 2 && operands.get(2) != null) {
					IOperand operand = operands.get(2);
					for (IElement element : operand.evaluate(elements, ctx)) {
						results.add(new IfElement(element, operand));
					}
				// return all elements as result if no else path is specified but the then path is in the same element
				} else if (operands.size() > 1 && operands.get(1) != null) {
					IOperand operand = operands.get(1);
					// Without an else path, the input is returned only if the then path stays on
					// the same type and selects no property. The function then acts as a filter.
					if ((operand.getBaseType() == operand.getResultingType()) && operand.getResultingPropDef() == null) {
						results.addAll(elements);
					}
				}
			}
			return results;
		}
		return results;
	}
	
	/**
	 * This method determines the hardcoded values of the expressions for TextOperand, BooleanOperand, or NumberOperand.
	 */
	public void getHardcodedValues(){
		// Each slot stays empty unless the examined operand is a text, number or boolean literal.
		String[] values = new String[2];
		values[0] = "";
		values[1] = "";
		if (operands.size() > 1 && operands.get(1) != null) {
			IOperand operand = operands.get(1);
			if(operand instanceof TextOperand){
				values[0] = ((TextOperand)operand).text;
			} else if (operand instanceof NumberOperand){
				values[0] = ((NumberOperand)operand).getName();
			} else if (operand instanceof BooleanOperand){
				values[0] = ((BooleanOperand)operand).getName();
			}
		}
		if (operands.size() > 2 && operands.get(2) != null) {
			IOperand operand = operands.get(1);
			if(operand instanceof TextOperand){
				values[1] = ((TextOperand)operand).text;
			} else if (operand instanceof NumberOperand){
				values[1] = ((NumberOperand)operand).getName();
			} else if (operand instanceof BooleanOperand){
				values[1] = ((BooleanOperand)operand).getName();
			}
		}
	}
	
}
