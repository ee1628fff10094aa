/*
 * Adds all non-null numeric elements and returns one element. The result is an integer element
 * only when every summed element is integer-typed and the total is a whole number within int
 * range; otherwise it is a decimal element.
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
 * An implementation of the sum evaluation function of the rule language.
 *
 */
public class SumFunction extends AbstractNumericFunction {

	public SumFunction(Functions token) {
		super(token, true);
	}

	@Override
	protected List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) {

		List<IElement> results = new ArrayList<>();
		boolean isInteger = true;
		double sum = 0;
		
		for(IElement element : elements){
			if(element == null){
				continue;
			}
			isInteger &= element.isIntegerType();
			sum += element.getNumberValue().doubleValue();
		}
	
		// intValue saturates outside int range, so the test also fails on overflow. For example, 2
		// + 3 gives the integer 5, 2 + 0.5 gives the decimal 2.5, and an empty list gives the
		// integer 0.
		if (isInteger && (new Double(sum)).intValue() == sum) {
			results.add(new IntegerElement(sum));
		} else{
			results.add(new DecimalElement(sum));
		}
		return results;
	}

}
