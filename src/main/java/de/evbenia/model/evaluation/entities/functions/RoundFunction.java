/*
 * Rounds numbers half up to some decimal places, choosing the call form by operand count and by
 * whether the base type is numeric. No operand rounds numeric input to a whole number; one operand
 * is the place count for numeric input, else the value to round to a whole number; two operands
 * are value and place count. initializeType sets useInteger for whole-number forms, and
 * evaluateFunction reads it to pick the element type.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.DecimalElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.INumericTypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.List;

/**
 * Rounds numeric values to a given number of decimal places (whole numbers by default).
 */
public class RoundFunction extends AbstractNumericFunction {

	public RoundFunction(Functions token) {
		super(token, false);
	}

	@Override
	public void checkOperandType(IOperand operand, int index)
			throws ValidationFailedException {
		// A second operand is refused for a numeric base type, since the first already gives the
		// places; a third is always refused.
		if (index == 1 && baseTd instanceof INumericTypeDefinition){
			throw new ValidationFailedException(ValidationError.NOT_ALLOWED_TOO_MANY_PARAMETERS);
		}
		if (index > 1) {
			throw new ValidationFailedException(
					ValidationError.NOT_ALLOWED_TOO_MANY_PARAMETERS);
		}
	}

	@Override
	protected TypeDefinition initializeType(ValidationContext ctx)
			throws ValidationFailedException {
		if (operands.isEmpty()){
			if (! (baseTd instanceof INumericTypeDefinition)){
				throw new ValidationFailedException(ValidationError.NOT_ALLOWED_NOT_NUMERIC_PARENT);
			}
			useInteger  = true;
			return BaseTypeFactory.getIntegerType();
		}
		if (operands.size() == 1){
			if (baseTd instanceof INumericTypeDefinition) {
				return BaseTypeFactory.getDecimalType();
			}else{
				useInteger  = true;
				return BaseTypeFactory.getIntegerType();
			}
		}else if (operands.size() == 2){
			if (baseTd instanceof INumericTypeDefinition){
				throw new ValidationFailedException(
						ValidationError.NOT_ALLOWED_TOO_MANY_PARAMETERS);
			}
			return BaseTypeFactory.getDecimalType();
		}else{
			throw new ValidationFailedException(
					ValidationError.NOT_ALLOWED_TOO_MANY_PARAMETERS);
		}
	}

	@Override
	protected boolean useElementsFromInput() {
		// Input elements are used directly when there are no operands or the single operand is a
		// place count for numeric input; otherwise the first operand supplies the values.
		if (! operands.isEmpty()){
			if (!isNumericInput()){
				return false;
			}
		}
		return true;
	}

	@Override
	protected List<IElement> evaluateOperandsToInputList(IElement element,
			EvaluationContext ctx) throws EvaluationException {
		// The first operand is passed only when it holds the values to round; otherwise null is
		// passed.
		return Evaluator.evaluateElement(element, (isNumericInput() || operands.isEmpty())?
				null : operands.get(0), ctx);
	}

	@Override
	protected List<IElement> evaluateFunction(List<IElement> elements,
			EvaluationContext ctx) throws EvaluationException {
		int decimalPlace = 0;
		if (isNumericInput() || operands.size() == 2){
			// The place count comes from the last operand, evaluated against an empty list so it
			// does not depend on the current input, and must yield exactly one value.
			List<IElement> results = operands.get(operands.size() - 1).evaluate(new ArrayList<IElement>(), ctx);
			if (results.size() != 1)
				throw new EvaluationException(EvaluationMessage.UniqueNumberExpected);
			decimalPlace = (int) Math.round(results.get(0).getNumberValue().doubleValue());
		}
		// Example: 2 places give factor 100, so 3.14159 becomes round(314.159) / 100 = 3.14;
		// Math.round takes halves upward, so -2.5 becomes -2.
		int factor = (int) Math.pow(10,decimalPlace);
		List<IElement> results = new ArrayList<IElement>();
		for (IElement element: elements){
			if (element == null){
				continue;
			}
			final double rounded = ((1.0*Math.round(element.getNumberValue().doubleValue() * factor))/factor);
			if (useInteger){
				results.add(new IntegerElement(rounded));
			}else{
				results.add(new DecimalElement(rounded));
			}
		}		
		return results;
	}

	private boolean isNumericInput(){
		// Looks at the parent's segment type rather than baseTd, and applies only when exactly one
		// operand is present.
		if (operands.size() == 1 && parent != null){
			TypeDefinition td = parent.getSegmentType();
			return (td instanceof INumericTypeDefinition);
		}
		return false;
	}
}
