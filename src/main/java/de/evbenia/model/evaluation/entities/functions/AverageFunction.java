/*
 * Computes the arithmetic mean of the input numbers as a one-element list, skipping null elements;
 * the base class is told not to check for integer parameters.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.DecimalElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;

import java.util.ArrayList;
import java.util.List;

public class AverageFunction extends AbstractNumericFunction {

    public AverageFunction(Functions token) {
        super(token, false);
    }

    @Override
    protected List<IElement> evaluateFunction(final List<IElement> elements, final EvaluationContext ctx) {

        final List<IElement> results = new ArrayList<IElement>();
        int size = 0;
        double sum = 0d;

        for (final IElement element : elements) {
            if (element == null) {
                continue;
            }
            sum += element.getNumberValue().doubleValue();
            size++;
        }
        
        if (size > 0) {
            // An integral mean becomes an integer element: 2 and 4 give 6 / 2 = 3. By contrast, 1
            // and 2 leave a remainder and give a decimal 1.5.
            if (sum % size == 0) {
                results.add(new IntegerElement(Double.valueOf(sum / size)));
            } else {
                results.add(new DecimalElement(sum / size));
            }
        } else {
            // Empty input, or input holding only nulls, yields 0 rather than an empty list.
            results.add(new IntegerElement(0));
        }
        return results;
    }
}
