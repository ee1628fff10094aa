package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.ruleparsing.entities.constants.Functions;

import java.util.ArrayList;
import java.util.List;

/**
 * Evaluates the condition (first parameter) on the elements. Each element whose
 * condition is true is evaluated with the second parameter, every other element
 * with the third parameter, if present.
 */
public class MapFunction extends IfFunction {

    public MapFunction(Functions tok) {
        super(tok);
    }

    @Override
    public List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) throws EvaluationException {
        List<IElement> results = new ArrayList<>();
        if (operands.isEmpty()) {
            return results;
        }
        IOperand cOperand = operands.get(0);
        if (cOperand == null) {
            throw new EvaluationException(EvaluationMessage.RuleProblem);
        }
        List<IElement> conditions = cOperand.evaluate(elements, ctx);
        if (conditions == null) {
            return results;
        }
        // now, we get a condition results list for every element in the elements list ...
        for (int i = 0; i < conditions.size(); i++) {
            IElement value = conditions.get(i);
            List<IElement> list = new ArrayList<>();
            if (i < elements.size()) {
                list.add(elements.get(i));
            }
            boolean isTrue = value.getBooleanValue();
            if (isTrue) {
                if (operands.size() > 1 && operands.get(1) != null) {
                    results.addAll(operands.get(1).evaluate(list, ctx));
                }
            } else // we have a result of false ... 
            {
                if (operands.size() > 2 && operands.get(2) != null) {
                    results.addAll(operands.get(2).evaluate(list, ctx));
                }
            }
        }

        return results;
    }

}
