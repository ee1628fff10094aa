/*
 * Base for numeric functions that decides during type initialization whether the result is integer
 * or decimal, and records that choice in useInteger for subclasses. checkOperandType requires each
 * operand to have a numeric type.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.INumericTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.IntegerTypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

public abstract class AbstractNumericFunction extends Function implements IVectorFunction {
    
    /**
     * When true, the integer decision depends only on the operand types, and the isInteger flag is
     * not consulted.
     */
    private final boolean checkIntegerParameters;
    protected Boolean isInteger;
    protected boolean useInteger;

    public AbstractNumericFunction(final Functions token, final boolean checkIntegerParameters) {
        super(token);
        this.checkIntegerParameters = checkIntegerParameters;
    }

    @Override
    public void checkOperandType(IOperand operand, int index) throws ValidationFailedException {
        if (!(operand.getResultingType() instanceof INumericTypeDefinition))
            throw new ValidationFailedException(ValidationError.DATE_OR_NUMBER_EXPECTED);
    }

    @Override
    protected TypeDefinition initializeType(ValidationContext ctx) throws ValidationFailedException {
        // With no operands, a numeric base type is passed through unchanged. useInteger then holds
        // only when its class is exactly IntegerTypeDefinition, not a subclass.
        if (operands.isEmpty() 
               && baseTd instanceof INumericTypeDefinition) {
            useInteger = baseTd.getClass() == IntegerTypeDefinition.class;
            return baseTd;
        }
        useInteger = isInteger != null && isInteger.booleanValue();
        // Starts from true and ANDs over the non-null operands. For example, an integer and a
        // decimal operand give false and a decimal result. With no non-null operands it stays true
        // and gives an integer result.
        if (checkIntegerParameters) {
            useInteger = true;
            for (IOperand op : operands) {
                if (op == null) {
                    continue;
                }
                useInteger &= op.getResultingType() instanceof IntegerTypeDefinition;
            }
        }
        return useInteger ? BaseTypeFactory.getIntegerType() : BaseTypeFactory.getDecimalType();
    }

    @Override
    public PropertyDefinition getSegmentPropDef() {
        return null;
    }
    
    @Override
    public boolean isNumericSegment() {
        return true;
    }
}
