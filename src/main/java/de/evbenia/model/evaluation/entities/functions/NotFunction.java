/*
 * Negates boolean input by collapsing it to a single result. The vector path gathers the values of
 * all operands, each evaluated against the same input, or the input itself when there are no
 * operands, and passes them to the plain evaluation.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.BooleanElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.ruleparsing.entities.constants.Functions;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the boolean negation function ('not').
 */
public class NotFunction extends AbstractBooleanFunction implements IVectorFunction {

	public NotFunction(Functions token){
		super(token);
	}
	
	@Override
	protected List<IElement> evaluateVectorFunction(List<IElement> elements,
			EvaluationContext ctx) throws EvaluationException {
		ArrayList<IElement> results = new ArrayList<IElement>();
		if (! operands.isEmpty()){
			for (IOperand operand: operands){
				results.addAll(operand.evaluate(elements, ctx));
			}
		}else{
			results.addAll(elements);
		}
		return evaluateFunction(results, ctx);
	}


	@Override
	protected List<IElement> evaluateFunction(List<IElement> elements,
			EvaluationContext ctx) {
		List<IElement> results = new ArrayList<IElement>();
		// The result is true only for a non-empty list whose values are all false: [false, false]
		// gives true, [false, true] gives false, and an empty list gives false.
		if (! elements.isEmpty()){
			for (IElement value: elements){
				if (value.getBooleanValue()){
					results.add(new BooleanElement(false));
					return results;				
				}
			}
		}else{
			results.add(new BooleanElement(false));
			return results;
		}
		results.add(new BooleanElement(true));
		return results;
	}	
}
