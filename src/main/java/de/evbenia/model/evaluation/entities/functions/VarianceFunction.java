/*
 * Computes the population variance of its operands' numeric values in two passes: first the mean,
 * then the mean of the squared deviations from it. Null entries are skipped in both passes, and
 * the result is always one decimal element.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.DecimalElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;

import java.util.ArrayList;
import java.util.List;

/**
 * The function =variance() returns the variance of its operands
 * 
 */
public class VarianceFunction extends AbstractNumericFunction {
    
    /**
     * Creates a new operand for the function = variance(). It should be used with the token
     * {@link de.evbenia.model.ruleparsing.entities.constants.Functions#VARIANCE Functions.VARIANCE}
     * 
     */
    public VarianceFunction(Functions function) {
        super(function, false);
    }
    
    
    //=======================================
    // evaluation
    //=======================================
    
    @Override
    protected List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) {
        List<IElement> results = new ArrayList<IElement>();
        // size counts only non-null elements, and it is the divisor for both the mean and the
        // variance.
        int size = 0;
        double sum = 0;
        double variance = 0;
        
        for (IElement element : elements) {
            if (element == null)
                continue;
            sum += element.getNumberValue().doubleValue();
            size++;
        }
        
        if (size > 0) {
            double avg = sum / size;
            
            for (IElement element : elements) {
                if (element == null)
                    continue;
                double diff = avg - element.getNumberValue().doubleValue();
                variance += Math.pow(diff, 2);
            }
            // Divides by n rather than n - 1. For 2, 4 and 6 the mean is 4, the squared deviations
            // sum to 8, and the result is 8 / 3 ≈ 2.667.
            variance = variance / size;
            results.add(new DecimalElement(variance));
        } else {
            // An empty list, or one holding only nulls, yields 0.0 instead of dividing by zero.
            results.add(new DecimalElement(0.0));
        }
        return results;
    }
}
