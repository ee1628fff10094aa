/*
 * Maps each result segment of the input to the line it belongs to: itself when it is a line base,
 * otherwise its nearest line parent.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;

import java.util.ArrayList;
import java.util.List;

/**
 * Traverses the result tree up to the line element.
 */
public class LineElementFunction extends AbstractSequenceFunction {

    public LineElementFunction(Functions tok) {
        super(tok);
    }

    @Override
    protected TypeDefinition initializeType(ValidationContext validationContext) {
        // The result type is taken from the base type of the root operand, found by walking up the
        // parent chain.
        IOperand seg = this;
        while (seg.getParent() != null) {
            seg = seg.getParent();
        }
        return seg.getBaseType();
    }

    @Override
    public List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) {
        List<IElement> results = new ArrayList<>();
        for (IElement op : elements) {
            if (op instanceof EvaluationResultSegment) {
                EvaluationResultSegment element = (EvaluationResultSegment) op;
                try {
                    // When no line parent exists, the segment itself is returned, so every segment
                    // input yields exactly one output. Non-segment inputs yield none.
                    EvaluationResultSegment result = element.isLineBase() ? element : element.getLineParent();
                    if (result != null) {
                        results.add(result);
                    } else {
                        // the parent may not have a defined line element ...
                        results.add(element);
                    }
                } catch (NullPointerException e) {
                }
            }
        }
        return results;
    }

}
