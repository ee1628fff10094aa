/*
 * Maps each date element to a count of months since the first month of 1970 and returns the counts
 * as integer elements; validation requires date operands. Wrapped elements are unwrapped first,
 * and any input that is still not a date aborts the evaluation.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.core.activities.IDataWrapper;
import de.evbenia.model.elements.entities.DateElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * An implementation of the to month evaluation function of the rule language.
 *
 */
public class ToMonthFunction extends AbstractNumericFunction {

	public ToMonthFunction(Functions token) {
		super(token,false);
		// Results are whole month counts, so the result type is marked as integer.
		this.isInteger = true;
	}

	@Override
	public void checkOperandType(IOperand operand, int index)
			throws ValidationFailedException {

		if(!operand.isDateType()){
			throw new ValidationFailedException(ValidationError.DATE_EXPECTED);
		}
	}

	@Override
	public List<IElement> evaluateFunction(List<IElement> elements,
			EvaluationContext ctx) throws EvaluationException {
		
		IElement element;
		List<IElement> results = new ArrayList<>();
		// One Calendar in the default time zone and locale is reused for all elements, so the year
		// and month read depend on that zone.
		Calendar c = Calendar.getInstance();
		
		for(IElement element0 : elements){
			element = element0;
			// unwrap possible data wrapper
			while(element instanceof IDataWrapper){
				element = (IElement) ((IDataWrapper) element).getElement();
			}
			if (element instanceof DateElement){
				Date date = (Date) element.getValue();
				c.setTime(date);
				
				int y = c.get(Calendar.YEAR);
				int m = c.get(Calendar.MONTH);		
				// Calendar.MONTH is zero-based, so the first month of 1970 gives 0, each later
				// year adds 12, and dates before 1970 give negative counts.
				results.add(new IntegerElement((y - 1970)*12 + m));			
			}else{
				throw new EvaluationException(EvaluationMessage.NotADate);
			}
		}
		return results;
	}

}
