/*
 * Push-through base for list functions whose first operand sets the result type and kind only in
 * absolute mode. Otherwise getFirstOperandIfApplicable yields null and the push-through defaults
 * apply.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.ruleparsing.entities.constants.Functions;

public abstract class AbstractListFunction extends AbstractPushThroughFunction {

    public AbstractListFunction(Functions token) {
        super(token);
    }
    
    @Override
    protected IOperand getFirstOperandIfApplicable() {
        if (isAbsolute() && !operands.isEmpty()) {
            return operands.get(0);
        }
        return null;
    }
}
