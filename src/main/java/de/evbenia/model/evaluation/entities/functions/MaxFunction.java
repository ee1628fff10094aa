/*
 * Returns the largest numeric value of the input elements as one element: an integer element when
 * that value is whole, a decimal element otherwise.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.DecimalElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;

import java.util.ArrayList;
import java.util.List;

public class MaxFunction extends AbstractNumericFunction {

    public MaxFunction(Functions tok) {
        super(tok, true);
    }

    @Override
    protected List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) {
        List<IElement> results = new ArrayList<>();
        // Null elements are skipped; with no non-null elements, max stays 0 and the result is an
        // integer element of 0.
        double max = 0;
        boolean first = true;
        for (IElement element : elements) {
            if (element == null) {
                continue;
            }
            if (first) {
                max = element.getNumberValue().doubleValue();
                first = false;
            } else {
                max = Math.max(max, element.getNumberValue().doubleValue());
            }
        }
        // Whole-number test by truncation: 7.0 becomes an integer element and 7.5 a decimal one. A
        // whole value beyond the int range also fails the test and ends up decimal.
        if ((new Double(max)).intValue() == max) {
            results.add(new IntegerElement(Double.valueOf(max)));
        } else {
            results.add(new DecimalElement(max));
        }
        return results;
    }

}
