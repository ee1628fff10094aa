package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperand;

/**
 * Interface to be used for functions with filter conditions.
 */
public interface IFilterFunction extends IParameterFunction {

	/**
	 * Create a function specific filter operand.
	 * @param ctx	An evaluation context to be used if needed.
	 * @return
	 */
	public IOperand getParametricCondition(EvaluationContext ctx);
	
}
