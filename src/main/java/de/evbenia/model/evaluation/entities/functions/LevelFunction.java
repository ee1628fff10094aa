/*
 * Counts, for each result segment of the input, how many of its ancestors in the result tree are
 * line bases, and returns those counts as integer elements.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.List;

/**
 * If the function is called for EvaluationResultSegments, the level of the according 
 * line element in the result tree is determined ...
 */
public class LevelFunction extends AbstractNumericFunction {

    public LevelFunction(Functions tok) {
        super(tok, false);
        isInteger = true;
    }

    @Override
    public void checkOperandType(IOperand operand, int index) throws ValidationFailedException {
        // The function takes no parameters, so any operand is rejected.
        throw new ValidationFailedException(ValidationError.NOT_ALLOWED_PARAMETERS);
    }

    @Override
    protected boolean useElementsFromInput() {
        return true;
    }

    @Override
    public List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) {
        List<IElement> result = new ArrayList<>();
        // Non-segment inputs yield nothing, so the result can be shorter than the input.
        for (IElement op : elements) {
            if (op instanceof EvaluationResultSegment) {
                EvaluationResultSegment element = (EvaluationResultSegment) op;

                int level = 0;
                while (true) {
                    EvaluationResultSegment parent = element.getParent();
                    if (parent != null) {
                        // Only ancestors count, not the segment itself. A segment whose parent is
                        // a plain segment, whose own parent is a line with no parent, gets level
                        // 1. A segment without a parent gets 0.
                        if (parent.isLineBase()) {
                            // only lines count for the level ...
                            level++;
                        }
                        // go up to the parent ...
                        element = parent;
                    } else {
                        break;
                    }
                }
                // the number of line ancestors is the level ...
                IntegerElement il = new IntegerElement(level);
                result.add(il);
            }
        }

        return result;
    }

}
