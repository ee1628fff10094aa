/*
 * Converts each element to its numeric value and returns an integer element when that value is
 * whole and fits an int, otherwise a decimal element.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.DecimalElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.ruleparsing.entities.constants.Functions;

import java.util.ArrayList;
import java.util.List;

/**
 * An implementation of the to number evaluation function of the rule language.
 *
 */
public class ToNumberFunction extends AbstractNumericFunction {

	public ToNumberFunction(Functions token) {
		super(token, true);
	}

	@Override
	public void checkOperandType(IOperand operand, int index) {
		// accepts strings, booleans and dates as well
	}


	@Override
	public List<IElement> evaluateFunction(List<IElement> elements,EvaluationContext ctx) {

		List<IElement> results = new ArrayList<>();
		
		for(IElement element : elements){
			
			// Each element supplies its own number through getNumberValue, which is how strings,
			// booleans and dates are turned into numbers here.
			Number num = element.getNumberValue();
			double dValue = num.doubleValue();
			int iValue = num.intValue();
			
			// For example, 4.0 gives the integer 4, while 4.5 truncates to 4, differs from itself,
			// and gives the decimal 4.5.
			if(iValue == dValue){
				results.add(new IntegerElement(iValue));
			}
			else {
				results.add(new DecimalElement(dValue));
			}
		}

		return results;
	}

}
