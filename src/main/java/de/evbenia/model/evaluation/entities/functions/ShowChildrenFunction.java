/*
 * Maps each input element to a boolean telling whether it, or any segment reached through
 * getParent, has its filter success flag set. The walk goes up the parent chain and stops at the
 * first flagged segment, at null, or at the first element that is not an EvaluationResultSegment.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.BooleanElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.List;

/**
 * Returns for each Segment above the Result, whether matching the Criteria is in the Child-Nodes. 
 */
public class ShowChildrenFunction extends AbstractBooleanFunction{

	public ShowChildrenFunction(Functions token) {
		super(token);
	}

	@Override
	public void checkOperandType(IOperand operand, int index)
			throws ValidationFailedException {
		// Any operand is rejected, so the function takes no parameters.
		throw new ValidationFailedException(ValidationError.NOT_ALLOWED_PARAMETERS);
	}
	

	@Override
	public List<IElement> evaluateFunction(List<IElement> elements,
			EvaluationContext ctx) {
		List<IElement> results = new ArrayList<IElement>();
		for (IElement element: elements){
			IElement toTest = element;
			boolean isEmpty = true;
			while(toTest != null){
				try{
					if (toTest instanceof EvaluationResultSegment){
						if (((EvaluationResultSegment) toTest).filterSucess){
							isEmpty = false;
							break;
						}
					}
					// A non-segment element makes this cast throw, and the catch below ends the
					// walk with false for that element; a null element also gives false.
					toTest = ((EvaluationResultSegment)toTest).getParent();
				}catch (Exception e){
					break;
				}				
			}
			results.add(new BooleanElement(!isEmpty));					
		}
		return results;
	}	
}
