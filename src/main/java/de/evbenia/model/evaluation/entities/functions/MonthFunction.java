/*
 * Maps each input element to its month number from 1 to 12, or returns the current month when the
 * input is empty. Elements are unwrapped first; date elements give their date directly, and any
 * other element is turned into a DateElement built from its integer value.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.core.activities.IDataWrapper;
import de.evbenia.core.utils.DateUtil;
import de.evbenia.model.elements.entities.DateElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Implements the month function:
 * Returns the month of a date
 */
public class MonthFunction extends AbstractNumericFunction {

	public MonthFunction(Functions token) {
		super(token, false);
		isInteger = true;
	}
	
	@Override
	public List<IElement> evaluateFunction(List<IElement> elements,
			EvaluationContext ctx) {
		List<IElement> results = new ArrayList<IElement>();
		// One Calendar is reused for every element; setTime overwrites it on each pass.
		Calendar cal = Calendar.getInstance();
		if (elements.size() > 0){
			for (IElement element: elements){
				while (element instanceof IDataWrapper){
					element = (IElement)((IDataWrapper<?>)element).getElement();
				}
				if (element == null) continue;
				if (element instanceof DateElement){
					cal.setTime((Date) element.getValue());
				}else{
					Object value = new DateElement((int) element.getNumberValue().intValue()).getValue();
					cal.setTime((Date)value);
				}
				// Calendar.MONTH counts from 0, so January becomes 0 + 1 = 1.
				results.add(new IntegerElement(cal.get(Calendar.MONTH)+1));
			}
		}else{
			cal.setTime(DateUtil.today());
			results.add(new IntegerElement(cal.get(Calendar.MONTH)+1));
		}
		return results;
	}
}
