/*
 * Extracts the primary keys of result segments as integer elements. Validation demands types whose
 * class is exactly TypeDefinition where no other type applies: for each operand when baseTd is
 * null, and for baseTd itself when there are no operands.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the 'pk' function.
 */
public class PkFunction extends AbstractNumericFunction {

	public PkFunction(Functions token) {
		super(token, false);
		isInteger = true;
	}

	@Override
	public void checkOperandType(IOperand operand, int index) throws ValidationFailedException {
		if (operand == null){
			throw new ValidationFailedException(ValidationError.PARAMETER_EXPECTED);
		}
		TypeDefinition td = operand.getResultingType();
		// Comparing classes with != rejects every subclass of TypeDefinition as well as unrelated
		// types; with a known baseTd any operand type passes.
		if (baseTd == null && td.getClass() != TypeDefinition.class){
			throw new ValidationFailedException(ValidationError.TYPE_DEFINITION_EXPECTED);
		}
	}
	
	@Override
	protected TypeDefinition initializeType(ValidationContext ctx) throws ValidationFailedException {
		// Without operands the function must be applied to a base type whose class is exactly
		// TypeDefinition.
		if (operands.isEmpty() &&( baseTd == null || baseTd.getClass() != TypeDefinition.class)){
			throw new ValidationFailedException(ValidationError.NOT_ALLOWED_FUNCTION);
		}
		return super.initializeType(ctx);
	}

	@Override
	protected List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) {
		List<IElement> results = new ArrayList<IElement>();
		for (IElement iElement: elements){
			// Elements that are not result segments, or segments without a typed element, are
			// dropped, so the output can be shorter than the input.
			if (iElement instanceof EvaluationResultSegment) {
                TypedElement te = ((EvaluationResultSegment) iElement).getTypedElement();
                if (te != null) {
                    results.add(new IntegerElement(te.pk));
                }
            }
		}
		return results;
	}
}
