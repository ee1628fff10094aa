/*
 * Base for functions that pass their input's shape through. The type, the type-segment answer and
 * the numeric, boolean or date kind come from the operand that getFirstOperandIfApplicable yields.
 * When that operand is null, they fall back to the base type or the superclass answers. The
 * property definition is taken from the parent segment when one exists.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.operands.AbstractOperand;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;

public abstract class AbstractPushThroughFunction extends Function {

    /**
     * Re-entrancy guard that is set while the parent is being asked for its property definition.
     */
    private boolean testingParent;

    public AbstractPushThroughFunction(Functions token) {
        super(token);
    }

    @Override
    public IOperand getThisOrNextRelevantSegment() {
        // The function itself is never the relevant segment: the search starts at the next
        // segment, and null comes back when there is none.
        return nextSegment != null 
                ? ((AbstractOperand) nextSegment).getThisOrNextRelevantSegment()
                : null;
    }
    
    @Override
    protected TypeDefinition initializeType(ValidationContext ctx)
    throws ValidationFailedException {
        IOperand op = getFirstOperandIfApplicable();
        if (op != null) {
            return op.getResultingType();
        }
        return baseTd;
    }
    
    @Override
    public boolean isTypeSegment() {
        IOperand op = getFirstOperandIfApplicable();
        // Counts as a type segment only when the first operand is a type segment with no further
        // segment after it.
        if (op != null
               && op.isTypeSegment()
               && op.getNextSegment() == null) {
            return true;
        }
        return false;
    }
    
    @Override
    public PropertyDefinition getSegmentPropDef() {
        // Reached when the parent's lookup calls back into this function. Returning null stops the
        // recursion and lets the parent continue from its own starting point.
        if (testingParent) {
            // return to the actual start point
            return null;
        }
        if (parent == null) {
            IOperand op = getFirstOperandIfApplicable();
            if (op != null) {
                return op.getResultingPropDef();    
            }
            return null;
        }
        testingParent = true;
        final PropertyDefinition result = parent.getSegmentPropDef();
        testingParent = false;
        return result;
    }
    
    @Override
    public boolean isNotNotEditableSegment() {
        return true;
    }
    
    @Override
    public boolean isNumericSegment() {
        IOperand op = getFirstOperandIfApplicable();
        if (op != null) {
            return op.isNumericType();
        }
        return super.isNumericSegment();
    }
    
    @Override
    public boolean isBooleanSegment() {
        IOperand op = getFirstOperandIfApplicable();
        if (op != null) {
            return op.isBooleanType();
        }
        return super.isBooleanSegment();
    }
    
    @Override
    public boolean isDateSegment() {
        IOperand op = getFirstOperandIfApplicable();
        if (op != null) {
            return op.isDateType();
        }
        return super.isDateSegment();
    }
    
    protected abstract IOperand getFirstOperandIfApplicable();
}
