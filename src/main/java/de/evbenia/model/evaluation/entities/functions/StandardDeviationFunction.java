/*
 * Computes the population standard deviation of all non-null numeric elements and returns it as
 * exactly one decimal element.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.DecimalElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;

import java.util.ArrayList;
import java.util.List;

/**
 * An implementation of the standard deviation evaluation function of the  rule
 * language.
 *
 */
public class StandardDeviationFunction extends AbstractNumericFunction {

	public StandardDeviationFunction(Functions token) {
		super(token,false);
	}

	@Override
	protected List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) {

		List<IElement> results = new ArrayList<>();
		int size = 0;
		double sum = 0;
		double standardDeviation = 0.0;

		// calculate arithmetic mean
		for (IElement element : elements) {
			
			if(element == null){
				continue;
			}
			sum += element.getNumberValue().doubleValue();
			size++;
		}

		// With no non-null elements the division is skipped and the result is 0.0 rather than NaN.
		if (size > 0) {
			double avg = sum / size;

			for (IElement obj : elements) {
				
				if(obj == null){
					continue;
				}
				
				standardDeviation += Math.pow(avg - obj.getNumberValue().doubleValue(), 2);
			}

			// Divides by the count, not the count minus one. For 2 and 4 the mean is 3, the
			// squared deviations sum to 2, and 2 / 2 = 1 gives a result of 1.0.
			standardDeviation = Math.sqrt(standardDeviation / size);

		}
		
		results.add(new DecimalElement(standardDeviation));
		return results;

	}

}
