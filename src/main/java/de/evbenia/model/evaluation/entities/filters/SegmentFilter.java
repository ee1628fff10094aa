/*
 * Applies a filter condition to a list of elements in one of three modes chosen by the condition.
 * Boolean conditions keep each element for which the condition is true. Range operations hand the
 * whole list to the condition. Numeric or list conditions pick elements by position. accept tells
 * beforehand whether a condition fits one of these modes, and evaluate returns an empty list for
 * any other.
 */
package de.evbenia.model.evaluation.entities.filters;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.functions.HasChildrenFunction;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.OperandsList;
import de.evbenia.model.evaluation.entities.operations.RangeOperation;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Wrapper for a filter condition applied to a list of elements.
 */
public class SegmentFilter {
    
    /**
     * Contained condition for filter.
     */
    public final IOperand condition;
    
    /**
     * Filled on the first boolean evaluation and reused afterwards, which holds because the
     * condition is final.
     */
    private Set<HasChildrenFunction> functions;    

    public SegmentFilter(final IOperand condition) {
        this.condition = condition;
    }
    
    public static boolean accept(final IOperand condition) {
        if (condition != null
                && (condition.isBooleanType()
                        || condition instanceof RangeOperation
                        || condition instanceof OperandsList
                        || condition.isNumericType())) {
            return true;
        }
        return false;
    }
    
    public List<IElement> evaluate(final List<IElement> elements, final EvaluationContext ctx) throws EvaluationException {
        
        final List<IElement> list = new ArrayList<IElement>();
        
        if (condition.isBooleanType()) {
            if (functions == null) {
                List<IOperand> paths = new ArrayList<IOperand>();
                paths.add(condition);
                functions = HasChildrenFunction.collectHasChildrenFunctions(paths);
            }
            
            if (!functions.isEmpty()) {
                // Tells the caller's context that the condition contains has-children functions;
                // the flag is set on ctx, not on per-line contexts.
                ctx.handleHasChildren = true;
            }
            
            for (IElement el : elements) {

                // A result segment that carries its own line context is evaluated in that context,
                // so paths resolve relative to its line; other elements use the caller's context.
                final EvaluationContext ctx2 = 
                        (el instanceof EvaluationResultSegment && ((EvaluationResultSegment)el).lineContext != null) 
                        ? ((EvaluationResultSegment)el).lineContext 
                        : ctx;

                final List<IElement> result = Evaluator.evaluateElement(el, condition, ctx2);
                // An element is kept once, as soon as any value in the condition's possibly
                // multi-valued result is true.
                for (IElement bool : result) {
                    if (bool.getBooleanValue()) {
                        list.add(el);
                        break;
                    }
                }
            }
            return list;
        }
        
        if (condition instanceof RangeOperation) {
            return condition.evaluate(elements, ctx);
        }
        
        if (condition instanceof OperandsList
                || condition.isNumericType()) {
            // The condition yields indexes into the input list. For example, indexes 2, 0, 2, 9
            // over three elements give elements 2 and 0 in that order. The repeated 2 is skipped,
            // and 9 fails in get and is dropped by the catch.
            final List<IElement> indexes = condition.evaluate(elements, ctx);
            final Set<Integer> numbers = new HashSet<Integer>();
            for (IElement index : indexes) {
                try {
                    int number = index.getNumberValue().intValue();
                    if (!numbers.contains(number)) {
                        numbers.add(number);
                        list.add(elements.get(number));
                    }
                } catch (Exception e) {
                    // ignore invalid number
                }
            }
            return list;
        }
        
        return list;
    }
    
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SegmentFilter)) {
            return false;
        }
        return condition.equals(((SegmentFilter) o).condition);
    }

    @Override
    public int hashCode() {
        return condition.hashCode();
    }
    
    @Override
    public String toString() {
        
        return condition != null ? condition.toString() : "";
    }
}
