/*
 * Converts each element to a boolean element using its own boolean value, producing one output per
 * input in the same order.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.BooleanElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;

import java.util.ArrayList;
import java.util.List;

/**
 * An implementation of the to boolean evaluation function of the rule language.
 *
 */
public class ToBooleanFunction extends AbstractBooleanFunction implements IVectorFunction {

	public ToBooleanFunction(Functions token){
		super(token);
	}
	
	@Override
	public List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) {
		List<IElement> results = new ArrayList<>();
		// An empty input still yields one element, false, so the result is never empty.
		if (elements.isEmpty())
			results.add(new BooleanElement(false));
		
		for(IElement element : elements){
			// The conversion rule lives in each element's getBooleanValue.
			results.add(new BooleanElement(element.getBooleanValue()));
		}
	
		return results;
	}

}
