package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.ruleparsing.entities.constants.Functions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Function to sort (re-order) a list of elements. No parameters -> natural
 * order of the elements, 1 parameter -> order by the given parameter, 2+
 * parameter -> order by the first, then second, ... . If absolute -> order the
 * data, else order the matching output lines
 */
public class AscendingFunction extends AbstractListFunction implements IVectorFunction {

    /**
     * provided evaluation context, is needed during the sort to evaluate
     * operands and compare the evaluation result to the origin one.
     */
    private EvaluationContext ctx;

    /**
     * Compares by each operand in turn and the first non-zero result decides; with no keys left,
     * natural order is used.
     */
    public class CompareSegmentResult implements Comparator<IElement> {

        private final boolean ignoreFirstOperand;

        public CompareSegmentResult(final boolean ignoreFirstOperand) {
            this.ignoreFirstOperand = ignoreFirstOperand;
        }

        @Override
        public int compare(final IElement e1, final IElement e2) {

            final List<IOperand> tempOperands = new ArrayList<IOperand>();
            // A copy per comparison, so dropping the first operand never alters the function's own
            // operands.
            tempOperands.addAll(operands);
            // sortBy will deliver the data, which then have to be sorted.
            if (ignoreFirstOperand && !tempOperands.isEmpty()) {
                // In absolute mode the first operand produced the list being sorted, so it is not
                // a sort key.
                tempOperands.remove(0);
            }

            int result = 0;
            if (tempOperands.isEmpty()) {
                result = e1.compareTo(e2);
            }

            for (final IOperand operand : tempOperands) {
                try {
                    final List<IElement> l1 = Evaluator.evaluateElement(e1, operand, ctx);
                    final List<IElement> l2 = Evaluator.evaluateElement(e2, operand, ctx);
                    // A failed evaluation keeps the previous result, or 0, so that key counts as
                    // equal.
                    result = compareLists(l1, l2);
                } catch (final Exception e) {
                    // this comparison can not be performed correctly.
                }
                if (result != 0) {
                    break;
                }
            }
            return adaptResult(result);
        }
    }

    private final CompareSegmentResult operandComparator = new CompareSegmentResult(true);
    private final CompareSegmentResult elementComparator = new CompareSegmentResult(false);

    @Override
    protected boolean useElementsFromInput() {
        // Non-absolute sorts the input lines; absolute sorts the data produced by the first
        // operand.
        return !this.isAbsolute();
    }

    @Override
    protected List<IElement> evaluateOperandsToInputList(final IElement element, final EvaluationContext ctx)
            throws EvaluationException {
        // Passes a null operand when there are none.
        return Evaluator.evaluateElement(element, !operands.isEmpty() ? operands.get(0) : null, ctx);
    }

    public AscendingFunction(final Functions token) {
        super(token);
    }

    @Override
    public List<IElement> evaluateFunction(final List<IElement> elements, final EvaluationContext ctx) {

        // The comparators read ctx from this instance, so it must be set before sorting.
        this.ctx = ctx;

        // Sorts the given list in place and returns that same list.
        Collections.sort(elements, this.isAbsolute() ? operandComparator : elementComparator);

        return elements;
    }

    /**
     * Hook for subclasses to change the direction; here the result is kept as is.
     */
    protected int adaptResult(final int result) {
        return result;
    }

    public static int compareLists(List<IElement> l1, List<IElement> l2) {
        for (int i = 0; i < l1.size() && i < l2.size(); i++) {
            IElement e1 = l1.get(i);
            IElement e2 = l2.get(i);
            int result = e1.compareTo(e2);
            if (result != 0) {
                // return valid result.
                return result;
            }
        }
        // With an equal prefix the shorter list sorts first: [a] against [a, b] gives -1.
        return l1.size() - l2.size();
    }
}
