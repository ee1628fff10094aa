/*
 * Reduces all numeric input elements to one element holding their minimum, typed as an integer
 * when that minimum has no fractional part.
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
 * Implements the 'min' function:
 * Returns the smallest Value of all segments.
 */
public class MinFunction extends AbstractNumericFunction {

	public MinFunction(Functions token){
		super(token, true);
	}
	
	@Override
	protected List<IElement> evaluateFunction(List<IElement> elements,
			EvaluationContext ctx) {
		List<IElement> results = new ArrayList<IElement>();
		// Stays 0 when the list is empty or every element is null, so such input yields a single
		// IntegerElement of 0.
		double min = 0;
		boolean first = true;
		for (IElement element: elements){
			if (element == null){
				continue;
			}
			if (first){
				min = element.getNumberValue().doubleValue();
				first = false;
				continue;
			}
			min = Math.min(min, element.getNumberValue().doubleValue());						
		}
		// A whole-number minimum such as -3.0 becomes an IntegerElement; 2.5 fails the int
		// round-trip and becomes a DecimalElement.
		if (new Double(min).intValue() == min){
			results.add(new IntegerElement(min));
		}else{
			results.add(new DecimalElement(min));
		}
		return results;
	}
}
