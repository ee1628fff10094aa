/*
 * Squares each non-null numeric element and returns integer or decimal elements depending on the
 * inherited useInteger flag.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.DecimalElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;

import java.util.ArrayList;
import java.util.List;

/**
 * An implementation of the square evaluation function of the rule language.
 *
 */
public class SquareFunction extends AbstractNumericFunction {


	public SquareFunction(Functions token) {
		super(token, true);
	}
	
	@Override
	protected List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) {

		List<IElement> results = new ArrayList<>();
		
		for (IElement element : elements) {
			if(element == null){
				continue;
			}
			double value = element.getNumberValue().doubleValue();
			// The square is computed in double, so 3 gives 9.0 and 1.5 gives 2.25 before wrapping.
			double result = value * value;
			
			// useInteger is a base-class field; when it is set, even a fractional square such as
			// 2.25 is passed to IntegerElement.
			if(useInteger){
				results.add(new IntegerElement(result));
			}
			else{
				results.add(new DecimalElement(result));
			}
		}
		return results;
	}

}
