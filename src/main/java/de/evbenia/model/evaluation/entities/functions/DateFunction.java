/*
 * Builds a single DateElement from year, month and day operands, each evaluated on the given
 * elements, with only its first value used. Any failure while evaluating or building the date is
 * reported as a NotADate evaluation error.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.DateElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.List;

/**
 * Function creating a date from year, month and day operands.
 */
public class DateFunction extends AbstractDateFunction {

	public DateFunction(Functions token) {
		super(token);
	}

	@Override
	public void checkOperandType(IOperand operand, int index)
			throws ValidationFailedException {
		// At most three operands are allowed, and each must be numeric.
		if (index>2) throw new ValidationFailedException(ValidationError.NOT_ALLOWED_TOO_MANY_PARAMETERS);
		if (!operand.isNumericType()) throw new ValidationFailedException(ValidationError.NUMBER_EXPECTED);
	}

	@Override
	public List<IElement> evaluateFunction(List<IElement> elements,
			EvaluationContext ctx) throws EvaluationException {
		List<IElement> results = new ArrayList<IElement>();
		int year = 1970;
		// Month and day default to 1 when their operand is absent.
		int month = 1;
		int day = 1;
		DateElement date = null;
		if (operands.size()==1 && !(operands instanceof DateElement)) throw new EvaluationException(EvaluationMessage.NotADate);
		try {
			year = operands.get(0).evaluate(elements, ctx).get(0).getNumberValue().intValue();
			if (operands.size()>1) month = operands.get(1).evaluate(elements, ctx).get(0).getNumberValue().intValue();
			if (operands.size()>2) day = operands.get(2).evaluate(elements, ctx).get(0).getNumberValue().intValue();
			date = new DateElement(year, month, day);
		} catch (Exception e) {
			throw new EvaluationException(EvaluationMessage.NotADate);
		}
		results.add(date);
		return results;
	}
}
