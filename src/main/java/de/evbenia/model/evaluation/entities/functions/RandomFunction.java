/*
 * Produces exactly one integer element holding a pseudo-random number. An optional single integer
 * operand sets an exclusive upper bound; without it, or when it evaluates to nothing, a
 * time-seeded generator supplies any int value.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.IntegerTypeDefinition;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;

/**
 * Returns a pseudo-random value.
 */
public class RandomFunction extends AbstractNumericFunction {

    public RandomFunction(Functions token) {
		super(token, false);
		isInteger = true;
	}

	@Override
	public void checkOperandType(IOperand operand, int index) throws ValidationFailedException {
		// At most one operand is allowed, and its resulting type must be an integer type.
		if (index > 0) {
			throw new ValidationFailedException(ValidationError.NOT_ALLOWED_TOO_MANY_PARAMETERS);
		}
		final TypeDefinition td = operand.getResultingType();
		if (!(td instanceof IntegerTypeDefinition)) {
			throw new ValidationFailedException(ValidationError.INTEGER_EXPECTED);
		}
	}

	@Override
	protected boolean useElementsFromInput() {
		return true;
	}

	@Override
	public List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx)
			throws EvaluationException {
		List<IElement> results = new ArrayList<IElement>();
		Calendar cal = new GregorianCalendar();
		// Seeded with the current time in milliseconds; this generator is used only on the
		// unbounded path at the end.
		final Random random = new Random(cal.getTimeInMillis());
		if (operands.size() > 0) {
			final IOperand operand = operands.get(0);
			final List<IElement> evaluated = operand.evaluate(elements, ctx);
			if (!evaluated.isEmpty()) {
				// Math.random() lies in [0, 1), so a bound of 10 yields 0 to 9 after truncation;
				// the bound is read as an int, and a bound of -10 yields -9 to 0.
				final long randomValue = (long) (Math.random() * evaluated.get(0).getNumberValue().intValue());
				results.add(new IntegerElement(randomValue));
				return results;
			}
		}
		// nextInt covers the full int range, so negative values are possible.
		results.add(new IntegerElement(random.nextInt()));
		return results;
	}
}
