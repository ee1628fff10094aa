/*
 * Replaces each non-null numeric element with its square root as a decimal element, failing the
 * whole evaluation on a negative input.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.DecimalElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.ruleparsing.entities.constants.Functions;

import java.util.ArrayList;
import java.util.List;

/**
 * An implementation of the square root evaluation function of the rule
 * language.
 *
 */
public class SqrtFunction extends AbstractNumericFunction {

	public SqrtFunction(Functions token) {
		super(token, false);
	}

	@Override
	protected List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) throws EvaluationException {
		
		List<IElement> results = new ArrayList<>();
		
		for (IElement element : elements) {
			if(element == null){
				continue;
			}

			// Every value is converted to double first, so integer inputs also give decimal
			// results; for example, 9 gives 3.0.
			double result = Math.sqrt(element.getNumberValue().doubleValue());

			// no support for complex numbers
			if (Double.isNaN(result)) {
				// Math.sqrt returns NaN for negatives such as -4 and for NaN, so one such element
				// aborts the call and no partial list is returned.
				throw new EvaluationException(EvaluationMessage.NotANumber);
			}
			
			results.add(new DecimalElement(result));
		}
		
		return results;
	}
	

}
