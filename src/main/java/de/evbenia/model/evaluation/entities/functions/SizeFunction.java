/*
 * Counts the elements it receives and returns that count as a single integer element; validation
 * only rejects a missing operand.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.List;

/**
 * An implementation of the size evaluation function of the rule language.
 *
 */
public class SizeFunction extends AbstractNumericFunction {


	public SizeFunction(Functions token) {
		super(token, false);
		// Marks the result as integer-typed for the numeric base class.
		this.isInteger = true;
	}
	
	@Override
	public void checkOperandType(IOperand operand, int index) throws ValidationFailedException {
		
		// Any non-null operand passes whatever its type, since only the element count is used.
		if(operand == null){
			throw new ValidationFailedException(ValidationError.PARAMETER_EXPECTED);
		}

	}


	@Override
	protected List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) {
		List<IElement> results = new ArrayList<>();
		// Null entries are counted too, and an empty list yields one element holding 0.
		results.add(new IntegerElement(elements.size()));
		return results;
	}

}
