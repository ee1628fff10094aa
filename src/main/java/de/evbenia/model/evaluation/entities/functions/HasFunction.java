/*
 * Answers whether a path reaches anything: validation allows at most one parameter and requires a
 * non-base result type, and evaluation collapses the incoming elements into one boolean that is
 * true when at least one non-null element remains.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.core.activities.IDataWrapper;
import de.evbenia.model.elements.entities.BooleanElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the OCL-like 'has' function.
 *
 */
public class HasFunction extends AbstractBooleanFunction implements IVectorFunction {

	/**
	 * Create an function by using a name token.
	 * @param token
	 */
	public HasFunction(Functions token) {
		super(token);
	}

	@Override
	public void checkOperandType(IOperand operand, int index) throws ValidationFailedException {
		//Not more than one parameter allowed
		if (index > 0) {
			// Any operand at index 1 or beyond is rejected, so evaluation works with zero or one
			// operand.
			throw new ValidationFailedException(ValidationError.NOT_ALLOWED_TOO_MANY_PARAMETERS);
		}
	}
	
	@Override
	protected TypeDefinition initializeType(ValidationContext ctx) throws ValidationFailedException {
		// Without a parameter the function's own base type is checked instead of the parameter's
		// result type.
		TypeDefinition td = operands.isEmpty() ? baseTd : operands.get(0).getResultingType();
		if (td == null || td.isBaseType())
			throw new ValidationFailedException(ValidationError.RELATION_DEFINITION_EXPECTED);
		return super.initializeType(ctx);
	}
	
	/**
	 * Check the amount of elements, that are reachable on the specified path.
	 * @param elements
	 * @param ctx
	 * @return
	 */
	@Override
	protected List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) {
		List<IElement> results = new ArrayList<IElement>();
		for (int i=0; i<elements.size(); i++) {
			IElement element = elements.get(i);
			if (element instanceof IDataWrapper) {
				// Only one wrapper level is unwrapped, and only for the null test; the list keeps
				// the original wrapper.
				element = (IElement)((IDataWrapper)element).getElement();
			}
			if (element == null) {
				// Removes from the caller's list itself; stepping i back revisits the shifted
				// slot, e.g. [a, null, b] removes index 1, then checks b at index 1.
				elements.remove(i);
				i--;
			}
		}
		// Exactly one result is returned whatever the input size; an empty or all-null input
		// yields false.
		results.add(new BooleanElement(!elements.isEmpty()));
		return results;
	}

}
