/*
 * Produces the current date from DateUtil.today() as a single date element and accepts no
 * parameters. The date is read anew on every evaluation, not fixed when the function is
 * constructed.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.core.utils.DateUtil;
import de.evbenia.model.elements.entities.DateElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The function = today() just returns the current date as date element.
 * 
 */
public class TodayFunction extends AbstractDateFunction {
    
    /**
     * Creates a new operand for the function = today(). It should be used with the token
     * {@link de.evbenia.model.ruleparsing.entities.constants.Functions#TODAY Functions.TODAY}
     * 
     */
    public TodayFunction(Functions token) {
        super(token);
    }
    
    //=======================================
    // validation
    //=======================================
    
    @Override
    public void checkOperandType(IOperand operand, int param) throws ValidationFailedException {
        // Throws for any operand it is asked about, so validation fails whenever today() is
        // written with a parameter.
        throw new ValidationFailedException(ValidationError.NOT_ALLOWED_PARAMETERS);
    }
    
    //=======================================
    // evaluation
    //=======================================
    
    @Override
    public List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) {
        // The input elements are ignored, and the result always holds exactly one DateElement,
        // even when the input list is empty.
        List<IElement> results = new ArrayList<IElement>();
        Date today = DateUtil.today();
        results.add(new DateElement(today));
        return results;
    }
}
