/*
 * Base for functions whose result is always of the string base type. Unlike the boolean and date
 * bases, it overrides no segment-kind checks, so those keep the answers inherited from Function.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;

public abstract class AbstractStringFunction extends Function {

    public AbstractStringFunction(Functions token) {
        super(token);
    }

    @Override
    protected  TypeDefinition initializeType(final ValidationContext ctx)
    throws ValidationFailedException {
    	return BaseTypeFactory.getStringType();
    }
}
