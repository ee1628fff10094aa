package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.IParameterCategory;
import de.evbenia.model.evaluation.entities.operands.IParameterValue;

import java.util.List;

/**
 * Interface to be used for functions with parameters.
 */
public interface IParameterFunction extends IOperand {

	/**
	 * Get the category a parameter is associated with.
	 * @return
	 */
	public IParameterCategory getCategory();
	
	/**
	 * Get the parameter values if needed.
	 * @param ctx	An evaluation context to be used if needed.
	 * @return
	 */
	public List<IParameterValue> getParameterValues(EvaluationContext ctx);
	
}
