/*
 * Numeric function that cubes each non-null element as a double and keeps integral results as
 * integers.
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
 * Numeric function computing the cube of each element.
 */
public class CubeFunction extends AbstractNumericFunction {

	/**
	 * Creates an instance which is represented by the given function type.
	 */
	public CubeFunction(Functions token) {
		super(token, true);
	}

	@Override
	protected List<IElement> evaluateFunction(List<IElement> elements,
			EvaluationContext ctx) {
		List<IElement> results = new ArrayList<IElement>();
		for (IElement element : elements) {
			// Null entries are dropped, so the result can be shorter than the input.
			if (element==null) continue;
			double value = element.getNumberValue().doubleValue();
			double result = value*value*value;
			// An integral result such as 2 giving 8.0 becomes an IntegerElement, while 1.5 gives
			// 3.375 and stays a DecimalElement.
			if (result%1==0) {
				results.add(new IntegerElement(Double.valueOf(result)));
			} else results.add(new DecimalElement(result));
		}
		return results;
	}

}
