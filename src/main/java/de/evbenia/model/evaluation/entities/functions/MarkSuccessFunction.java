/*
 * Flags every result segment of the input as having passed a filter and answers with one true
 * boolean per flagged segment; it takes no parameters.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.BooleanElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.List;

/**
 * Marks every result segment of the input as filter success.
 */
public class MarkSuccessFunction extends AbstractBooleanFunction {

    public MarkSuccessFunction(Functions tok) {
        super(tok);
    }

    @Override
    public void checkOperandType(IOperand operand, int index) throws ValidationFailedException {
        throw new ValidationFailedException(ValidationError.NOT_ALLOWED_PARAMETERS);
    }

    @Override
    public List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) {
        // does not evaluate the input ...
        List<IElement> results = new ArrayList<>();
        // Other element kinds are skipped, so an input without segments gives an empty result. The
        // flag is written on the input segments themselves, changing objects the caller still
        // holds.
        for (IElement el : elements) {
            if (el instanceof EvaluationResultSegment) {
                ((EvaluationResultSegment)el).filterSucess = true;
                BooleanElement bool = new BooleanElement(true);
                results.add(bool);
            }
        }

        return results;
    }

}
