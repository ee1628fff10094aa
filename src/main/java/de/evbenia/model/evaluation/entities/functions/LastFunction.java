/*
 * Returns the last of the input elements as a one-element list, or an empty list when there are
 * none.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;

import java.util.ArrayList;
import java.util.List;

public class LastFunction extends FirstFunction {

    public LastFunction(Functions tok) {
        super(tok);
    }

    @Override
    public List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) {
        List<IElement> results = new ArrayList<>();
        try {
            // On an empty input the index is -1, the lookup throws, and the exception is
            // swallowed.
            results.add(elements.get(elements.size() - 1));
        } catch (Exception ex) {
        }
        return results;
    }

}
