/*
 * Collects, from the child evaluation contexts, the elements whose type equals a type named by the
 * single parameter. Validation requires that parameter to be a type segment and takes its
 * resulting type as the function's type. A static helper scans an operand tree, following multi
 * operands, filter conditions, variable paths and next segments, to find whether such a function
 * occurs anywhere in it.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.MultiOperand;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.List;

/**
 * Returns the elements of the child contexts whose type matches the type given
 * as the only parameter.
 */
public class LineLevelBelowFunction extends Function {

    public LineLevelBelowFunction(Functions tok) {
        super(tok);
    }

    /**
     * Stores the given base type but returns null to the caller instead of a derived type.
     */
    @Override
    public TypeDefinition setBaseTd(TypeDefinition baseTd) {
        this.baseTd = baseTd;
        return null;
    }

    @Override
    protected TypeDefinition initializeType(ValidationContext validationContext) throws ValidationFailedException {
        if (operands.isEmpty()) {
            throw new ValidationFailedException(ValidationError.TYPE_DEFINITION_EXPECTED);
        }
        return operands.get(0).getResultingType();
    }

    @Override
    public boolean isCreatingResultSegment() {
        return true;
    }

    /**
     * Exactly one parameter, at index 0, is allowed, and it must be a navigation segment that
     * names a type.
     */
    @Override
    public void checkOperandType(IOperand operand, int index) throws ValidationFailedException {
        if (index > 0) {
            throw new ValidationFailedException(ValidationError.NOT_ALLOWED_TOO_MANY_PARAMETERS);
        } else if (!(operand instanceof NavigationSegment)) {
            throw new ValidationFailedException(ValidationError.TYPE_DEFINITION_EXPECTED);
        } else if (!((NavigationSegment) operand).isTypeSegment()) {
            throw new ValidationFailedException(ValidationError.TYPE_DEFINITION_EXPECTED);
        }
    }

    @Override
    public List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) throws EvaluationException {
        // Evaluation is refused while the context is computing lines below, signalled by an
        // exception with the Calculating message.
        if (ctx.isCalculatingLinesBelow()) {
            throw new EvaluationException(EvaluationMessage.Calculating);
        }
        List<IElement> results = new ArrayList<>();
        // Without child contexts the result is empty, and the input elements are ignored in either
        // case.
        if (ctx.childContexts != null) {
            TypeDefinition td = operands.get(0).getResultingType();
            for (EvaluationContext cctx : ctx.childContexts) {
                // Only elements whose type is the very same definition object match; contexts
                // without an element are skipped.
                if (cctx.element != null && cctx.element.getType() == td) {
                    results.add(cctx.element);
                }
            }
            return results;
        }

        return results;
    }

    /**
     * Determines whether the expression contains a level function.
     */
    public static boolean checkLowerLevelFunctions(IOperand path) {
        // A null path cannot contain the function.
        if (path == null) {
            return false;
        } else {
            List<IOperand> list = new ArrayList<>();
            list.add(path);
            return checkLowerLevelFunctions(list);
        }
    }

    /**
     * Implementation of the above method ...
     */
    private static boolean checkLowerLevelFunctions(List<IOperand> paths) {
        // Depth-first search that returns true on the first LineLevelBelowFunction found. It
        // checks each operand, then the operands of a multi operand, then its filter condition,
        // variable path and next segment.
        for (IOperand path : paths) {
            if (path instanceof LineLevelBelowFunction) {
                return true;
            }
            if (path instanceof MultiOperand) {
                if (checkLowerLevelFunctions(((MultiOperand) path).operands)) {
                    return true;
                }
            }
            if (path != null) {
                List<IOperand> subPaths = new ArrayList<>();
                try {
                    // A missing filter raises a NullPointerException that is caught, leaving no
                    // condition to check.
                    subPaths.add(path.getFilter().condition);
                } catch (NullPointerException ex) {
                }
                if ((path instanceof NavigationSegment) && ((NavigationSegment) path).var != null) {
                    subPaths.add(((NavigationSegment) path).var.getCorrectPath());
                }
                // The next segment or condition may be null, and such null entries are passed over
                // by the loop.
                subPaths.add(path.getNextSegment());
                if (checkLowerLevelFunctions(subPaths)) {
                    return true;
                }
            }
        }
        return false;
    }

}
