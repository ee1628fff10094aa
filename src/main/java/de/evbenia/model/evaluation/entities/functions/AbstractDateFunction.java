/*
 * Base for functions whose result type is always the date base type, whatever the operands or
 * context.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;

public abstract class AbstractDateFunction extends Function {

    public AbstractDateFunction(Functions token) {
        super(token);
    }

    @Override
    protected TypeDefinition initializeType(ValidationContext ctx) {
        return BaseTypeFactory.getDateType();
    }
    
    /**
     * A date segment also counts as numeric, so it passes checks on isNumericSegment as well as
     * checks on isDateSegment.
     */
    @Override
    public boolean isNumericSegment() {
        return true;
    }
    
    @Override
    public boolean isDateSegment() {
        return true;
    }
}
