/*
 * Computes the remainder of each dividend by one divisor taken from the last operand, producing
 * integers. With at most one operand the input elements are the dividends; with more, the operands
 * before the last are evaluated per element to supply them. Validation needs at least one operand,
 * and a numeric base type when there is only one.
 */
package de.evbenia.model.evaluation.entities.functions;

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
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the modulo (remainder) function.
 */
public class ModFunction extends AbstractNumericFunction {

	public ModFunction(Functions token) {
		super(token, false);
		isInteger = true;
	}

	@Override
	public void checkOperandType(IOperand operand, int index) throws ValidationFailedException {
		// Indexes 0 to 2 pass here and then go through the superclass's own type check.
		if (index > 2) {
			throw new ValidationFailedException(ValidationError.NOT_ALLOWED_TOO_MANY_PARAMETERS);
		}
		super.checkOperandType(operand, index);
	}

	@Override
	protected TypeDefinition initializeType(ValidationContext ctx) throws ValidationFailedException {
		if (operands.isEmpty()) {
			throw new ValidationFailedException(ValidationError.NUMBER_EXPECTED);
		}
		// A lone operand is the divisor, so the dividends must come from a numeric base type.
		if (operands.size() == 1 && !(baseTd instanceof INumericTypeDefinition)) {
			throw new ValidationFailedException(ValidationError.MORE_PARAMETERS_EXPECTED);
		}
		return super.initializeType(ctx);
	}

	@Override
	protected boolean useElementsFromInput() {
		if (operands.size() <= 1) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	protected List<IElement> evaluateOperandsToInputList(IElement element, EvaluationContext ctx)
			throws EvaluationException {
		ArrayList<IElement> results = new ArrayList<IElement>();
		// Stops before the last operand, which is kept as the divisor; earlier operands' values
		// are appended in operand order.
		for (int i = 0; i < operands.size() - 1; i++) {
			results.addAll(Evaluator.evaluateElement(element, operands.get(i), ctx));
		}
		return results;
	}

	@Override
	protected List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx)
			throws EvaluationException {
		if (operands.isEmpty()) {
			return new ArrayList<IElement>();
		}
		// The divisor operand is evaluated against the same input list and must yield exactly one
		// value.
		List<IElement> results = operands.get(operands.size() - 1).evaluate(elements, ctx);
		if (results.size() != 1){
			throw new EvaluationException(EvaluationMessage.UniqueNumberExpected);
		}
		// The divisor is rounded while each dividend below is truncated, so 7.9 mod 2.6 computes 7
		// % 3 = 1.
		long divisor = (int) Math.round(results.get(0).getNumberValue().doubleValue());
		if (divisor == 0){
			throw new EvaluationException(EvaluationMessage.DIV0);
		}
		results = new ArrayList<IElement>();
		for (IElement element : elements) {
			if (element == null){
				continue;
			}
			long value = element.getNumberValue().longValue();
			// Java's remainder keeps the dividend's sign, so -7 % 3 gives -1, not 2; skipped nulls
			// make the output shorter than the input.
			results.add(new IntegerElement(value % divisor));
		}
		return results;
	}
}
