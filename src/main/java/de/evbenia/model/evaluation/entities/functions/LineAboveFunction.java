/*
 * Navigates from a result segment to the line above the one it belongs to. At validation, the type
 * is fixed from the line rules known for the base type of the outermost expression, and all of
 * them must agree on one base type. At evaluation, each segment's enclosing line is found and that
 * line's own line parent is returned.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class LineAboveFunction extends AbstractSequenceFunction {

    public LineAboveFunction(Functions tok) {
        super(tok);
    }

    @Override
    public TypeDefinition initializeType(ValidationContext validationContext) throws ValidationFailedException {
        // Walks to the root operand, because line rules are looked up by the base type of the
        // whole expression.
        IOperand walker = this;
        while (walker.getParent() != null) {
            walker = walker.getParent();
        }
        //walker contains now the very upper expression

        Set<ParsedRule> rules = validationContext.getLineRulesForType(walker.getBaseType());
        // segmentType is cleared so the loop below starts with no candidate; it also carries the
        // returned type.
        segmentType = null;
        if (rules.isEmpty()) {
            throw new ValidationFailedException(ValidationError.NO_PARENT_LINE_AVAILABLE);
        }
        // all line rules must share the same base type ...
        for (ParsedRule rule : rules) {
            TypeDefinition td = rule.getBaseType();
            // Types are compared by identity: rules sharing the same base type object pass, while
            // a second distinct type fails validation.
            if (segmentType == td) {
                continue;
            } else if (segmentType != null) {
                // no chance to find out a common type ...
                throw new ValidationFailedException(ValidationError.PARENT_LINE_MULTIPLE_CANDIDATES);
            } else {
                segmentType = td;
            }
        }
        return segmentType;
    }

    @Override
    public List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) {
        List<IElement> results = new ArrayList<>();
        for (IElement op : elements) {
            if (op instanceof EvaluationResultSegment) {
                EvaluationResultSegment element = (EvaluationResultSegment) op;
                try {
                    // For a line segment, its own line parent is the line above; any other segment
                    // first goes to its own line, then one step further up. A missing line parent
                    // raises a NullPointerException that is swallowed, so that segment adds
                    // nothing.
                    EvaluationResultSegment result = element.isLineBase() ? element.getLineParent() : element.getLineParent().getLineParent();
                    if (result != null) {
                        results.add(result);
                    }
                } catch (NullPointerException e) {
                }

            }
        }
        return results;
    }

}
