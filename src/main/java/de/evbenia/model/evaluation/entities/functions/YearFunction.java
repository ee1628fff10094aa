/*
 * Returns the calendar year for each date or number operand, or the current year when no operands
 * are given. Each element is unwrapped from any IDataWrapper layers, converted to a Date and read
 * through a Calendar in the default time zone. Inputs that unwrap to null are skipped rather than
 * counted.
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
 * The function =year() returns the year of its parameter or of the current day.
 * 
 */
public class YearFunction extends AbstractNumericFunction {
    
    /**
     * Creates a new operand for the function = year(). It should be used with the token
     * {@link de.evbenia.model.ruleparsing.entities.constants.Functions#YEAR Functions.YEAR}
     * 
     */
    public YearFunction(Functions function) {
        super(function, false);
        // Sets the inherited isInteger flag, which matches the IntegerElement years returned.
        isInteger = true;
    }
    
    
    //=======================================
    // evaluation
    //=======================================
    
    @Override
    public List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) {
        List<IElement> results = new ArrayList<IElement>();
        Calendar cal = Calendar.getInstance();
        
        // Only an empty list falls back to the current date. A list whose elements are all null
        // returns an empty list.
        if (elements.size() > 0) {
            for (IElement element : elements) {
                while (element instanceof IDataWrapper) {
                    element = (IElement) ((IDataWrapper) element).getElement();
                }
                if (element == null) continue;
                
                if (element instanceof DateElement) {
                    cal.setTime((Date) element.getValue());
                } else {
                    // A numeric value is truncated with intValue() and handed to the DateElement
                    // constructor, and the year is taken from the Date that element holds.
                    Object date = (new DateElement(Integer.valueOf(element.getNumberValue().intValue()))).getValue();
                    cal.setTime((Date) date);
                }
                results.add(new IntegerElement(cal.get(Calendar.YEAR)));
            }
        } else {
            cal.setTime(DateUtil.today());
            results.add(new IntegerElement(cal.get(Calendar.YEAR)));
        }
        return results;
    }
}
