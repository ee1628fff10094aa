/*
 * Push-through base for functions that take no parameters. Every operand is rejected during
 * validation, and with no first operand the type and kind come from the base type and the
 * superclass defaults.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

public abstract class AbstractSequenceFunction extends AbstractPushThroughFunction {

    public AbstractSequenceFunction(Functions token) {
        super(token);
    }

    @Override
    public void checkOperandType(final IOperand operand, final int index)
            throws ValidationFailedException {
        // those functions do not want any parameter
        throw new ValidationFailedException(ValidationError.NOT_ALLOWED_PARAMETERS);
    }
    
    /**
     * Returning null keeps every push-through lookup on its fallback path.
     */
    @Override
    protected IOperand getFirstOperandIfApplicable() {
        return null;
    }
}
