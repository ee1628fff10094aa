/*
 * Computes, for each date operand, its calendar year minus 1970 as an integer element.
 * checkOperandType rejects non-date operands during validation. evaluateFunction then unwraps each
 * element, reads its year through one Calendar in the default time zone, and emits one result per
 * input in input order.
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
 * Represents the numerical function toYear() that returns the number of years between 1970 and the year of its date
 * parameter.
 * 
 */
public class ToYearFunction extends AbstractNumericFunction {
    
    /**
     * Creates a new operand for the numerical function = toYear(). It should be used with the token
     * {@link de.evbenia.model.ruleparsing.entities.constants.Functions#TO_YEAR Functions.TO_YEAR}
     * 
     */
    public ToYearFunction(Functions token) {
        super(token, false);
        // Sets the inherited isInteger flag, which matches the IntegerElement values that
        // evaluateFunction produces.
        isInteger = true;
    }
    
    //=======================================
    // validation
    //=======================================
    
    @Override
    public void checkOperandType(IOperand operand, int param) throws ValidationFailedException {
        // isDateType follows the operand's path to its last relevant segment, so a path ending in
        // a date property passes. The parameter index is ignored, so every parameter gets the same
        // check.
        if (!operand.isDateType())
            throw new ValidationFailedException(ValidationError.DATE_EXPECTED);
    }
    
    
    //=======================================
    // evaluation
    //=======================================
    
    @Override
    public List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) throws EvaluationException {
        List<IElement> results = new ArrayList<IElement>();
        Calendar calendar = Calendar.getInstance();
        
        for (IElement element : elements) {
            // Wrappers may be nested, so unwrapping repeats until a non-wrapper or null remains.
            while (element instanceof IDataWrapper) {
                element = (IElement) ((IDataWrapper) element).getElement();
            }
            
            // A null or non-date element aborts the whole evaluation, and no partial result list
            // is returned.
            if (!(element instanceof DateElement))
                throw new EvaluationException(EvaluationMessage.NotADate);
            
            Date date = (Date) element.getValue();
            calendar.setTime(date);
            int year = calendar.get(Calendar.YEAR);
            // A date in year 1970 + n yields n, so dates before 1970 give negative numbers.
            results.add(new IntegerElement(year - 1970));
        }
        return results;
    }
}
