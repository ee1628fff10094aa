/*
 * Turns each numeric element into a date element built from its integer part; validation requires
 * every operand to be numeric.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.DateElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.List;

/**
 * An implementation of the to date evaluation function of the rule language.
 *
 */
public class ToDateFunction extends AbstractDateFunction implements IVectorFunction{

	public ToDateFunction(Functions token){
		super(token);
	}

	@Override
	public void checkOperandType(IOperand operand, int index)
			throws ValidationFailedException {

		// The check ignores the index, so it applies to every operand position.
		if(!operand.isNumericType()){
			throw new ValidationFailedException(ValidationError.NUMBER_EXPECTED);
		}	
	}

	@Override
	public List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) {
		List<IElement> results = new ArrayList<>();
		
		for(IElement element : elements){
			// intValue drops any fraction, so 3.7 and 3 build equal date elements; each input
			// yields exactly one output, in order.
			results.add(new DateElement(element.getNumberValue().intValue()));
		}
	
		return results;
	
	}
}
