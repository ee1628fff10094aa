/*
 * Numeric function that reports the day of month of each element, or a single value for today when
 * no elements are given.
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
 * Numeric function returning the day of month of each element, or of today
 * if no element is given.
 */
public class DayFunction extends AbstractNumericFunction {

	public DayFunction(Functions token) {
		super(token, false);
		// A day of month is a whole number, so the function is typed as integer.
		this.isInteger = true;
	}

	@Override
	public List<IElement> evaluateFunction(List<IElement> elements,
			EvaluationContext ctx) {
		List<IElement> results = new ArrayList<IElement>();
		// Calendar.getInstance uses the default time zone, which decides the day of month.
		Calendar cal = Calendar.getInstance();
		if (elements.size()>0) {
			for (IElement element : elements) {
				while (element instanceof IDataWrapper) element = (IElement)((IDataWrapper)element).getElement();
				if (element == null) continue;
				if (element instanceof DateElement) {
					cal.setTime((Date)element.getValue());
				} else {
					// A non-date value is read as an integer and turned into a date through
					// DateElement's integer constructor before its day is taken.
					Object value = new DateElement(Integer.valueOf(element.getNumberValue().intValue())).getValue();
					cal.setTime((Date)value);
				}
				results.add(new IntegerElement(cal.get(Calendar.DAY_OF_MONTH)));			
			}
		} else {
			cal.setTime(DateUtil.today());
			results.add(new IntegerElement(cal.get(Calendar.DAY_OF_MONTH)));			
		}
		return results;
	}

}
