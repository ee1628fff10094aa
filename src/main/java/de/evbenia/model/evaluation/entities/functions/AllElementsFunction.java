/*
 * Yields every stored element of one type. Its single operand names the type, and validation
 * accepts nothing else. Evaluation wraps each element from the context's type manager in a result
 * segment. The result type is that operand's type.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.List;

public class AllElementsFunction extends Function {

    public AllElementsFunction(Functions token) {
        super(token);
    }

    @Override
    public TypeDefinition setBaseTd(TypeDefinition baseTd) {
        // Stores the base type but returns null, so callers get no type from this step; the result
        // type comes from the operand in initializeType.
        this.baseTd = baseTd;
        return null;
    }
    
    @Override
    public boolean isTypeSegment() {
        return true;
    }
    
    @Override
    public boolean isCreatingResultSegment() {
        return true;
    }

    @Override
    public void checkOperandType(IOperand operand, int index) throws ValidationFailedException {
        
        // Only index 0 is allowed, so any second operand fails. The first operand must be a
        // navigation segment that is itself a type segment.
        if (index > 0) {
            throw new ValidationFailedException(ValidationError.NOT_ALLOWED_TOO_MANY_PARAMETERS);
        }
        
        if (!(operand instanceof NavigationSegment)) {
            throw new ValidationFailedException(ValidationError.TYPE_DEFINITION_EXPECTED);
        }
        
        if (!((NavigationSegment)operand).isTypeSegment()) {
            throw new ValidationFailedException(ValidationError.TYPE_DEFINITION_EXPECTED);
        }
    }
    
    @Override
    protected TypeDefinition initializeType(final ValidationContext ctx) throws ValidationFailedException {
        if (operands.isEmpty()) {
            throw new ValidationFailedException(ValidationError.TYPE_DEFINITION_EXPECTED);
        }
        return operands.get(0).getResultingType();
    }
    
    @Override
    public List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) {
        
        final List<IElement> results = new ArrayList<IElement>();
        // The first input element becomes the parent of each new segment when it is a result
        // segment; with empty input or another kind of element, the segments get no parent.
        final EvaluationResultSegment parent = 
                (!elements.isEmpty() 
                    && elements.get(0) instanceof EvaluationResultSegment)
                ? (EvaluationResultSegment) elements.get(0) : null;
        
        // Any exception in the type lookup or the loop is caught below, and the segments built so
        // far, possibly none, are returned.
        try {
            final TypeDefinition td = ((NavigationSegment)operands.get(0)).getBaseType();
            
            for (TypedElement element : ctx.getTypeManager(td).getElements()) {
                results.add(new EvaluationResultSegment(parent, this, element));
            }
            
        } catch (Exception e) {
            // return what has been collected so far
            return results;
        }

        return results;
    }
}
