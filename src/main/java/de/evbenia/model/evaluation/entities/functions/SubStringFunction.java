/*
 * Extracts substrings from string values, taking the source strings, a start index and an optional
 * end index from the input elements and the operands. Which operand plays which role depends on
 * the operand count and on whether input elements are present. Start and end are evaluated per
 * element, so they may differ between elements. Non-negative indices select from start to end,
 * with end clipped to the length, while a negative index counts from the end of the string.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.List;

/**
 * An implementation of the substring evaluation function of the rule language.
 *
 */
public class SubStringFunction extends AbstractStringFunction{

	public SubStringFunction(Functions token) {
		super(token);
	}

	
	@Override
	public void checkOperandType(IOperand operand, int index) throws ValidationFailedException {

		// Index 0 is the source or the start and is not checked here; indices 1 and 2 are always
		// start or end and must be numeric.
		switch(index){
		case 1: 
			if(!operand.isNumericType()){
				throw new ValidationFailedException(ValidationError.NUMBER_EXPECTED);
			}
			break;

		case 2:
			if(!operand.isNumericType()){
				throw new ValidationFailedException(ValidationError.NUMBER_EXPECTED);
			}
			break;
		}
	
	}
	
	@Override
	public List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) throws EvaluationException
	{	
		List<IElement> results = new ArrayList<>();
		
		int elIndex = -1;
		int startIndex = -1;
		int endIndex = -1;

		// With input: three operands mean source, start, end; two mean start, end if the first is
		// numeric, otherwise source, start; one means start; none returns the input unchanged.
		if(elements != null && !elements.isEmpty()){
		
			if(operands.size() == 3){
				elIndex = 0;
				startIndex = 1;
				endIndex = 2;
			} else if(operands.size() == 2){
				if(operands.get(0).isNumericType()){
					startIndex = 0;
					endIndex = 1;
				} else{
					elIndex = 0;
					startIndex = 1;
				}			
			} else if(operands.size() == 1){
				startIndex = 0;
			} else{
				return elements;
			}				
		} else{
			// Without input, the first operand must supply the strings. Three operands mean
			// source, start, end, and two mean source, start. A single numeric operand gives an
			// empty result, and a single other operand is returned evaluated.
			if(operands.size() == 3){
				elIndex = 0;
				startIndex = 1;
				endIndex = 2;
			} else if(operands.size() == 2){
				elIndex = 0;
				startIndex = 1;
			} else if(operands.size() == 1){
				if(operands.get(0).isNumericType()){
					return results;
				}			
				return Evaluator.evaluateElements(elements, operands.get(0), ctx);
			}
		}
		if(elIndex >= 0){
			elements = Evaluator.evaluateElements(elements, operands.get(0), ctx);
		}

		if(elements != null){
			for(IElement element : elements){
				String string = element.getStringValue();
	
				int start = 0, end = Integer.MAX_VALUE;
				// evaluate parameters
				
				start = startIndex >= 0  ? Evaluator.evaluateElement(element, operands.get(startIndex), ctx).get(0).getNumberValue().intValue() : 0;
				end = endIndex >= 0 ? Evaluator.evaluateElement(element , operands.get(endIndex), ctx).get(0).getNumberValue().intValue() : Integer.MAX_VALUE;
				
				// invalid or out of range parameters
				if(start >= string.length() || string.isEmpty()){
					continue;
				}
				if(end > string.length()){
					end = string.length();
				}
				
				// identify boundaries of substring
				if(start >= 0 && end >= 0){
					if(end < start){
						continue;
					}
					results.add(new StringElement(string.substring(start, end)));
				} else{
					int length = string.length();
					// For example, "hello" with start -2 and end -4 becomes start (-2+5)%5 = 3 and
					// end (-4+5)%5 = 1, giving substring(1,3) = "el"; a start of 0 stands for the
					// full length.
					start = start == 0 ? string.length() : (start + length) % string.length();
					end = (end+length) % length;
					
					if(end > start){
						continue;
					}

					results.add(new StringElement(string.substring(end, start)));
				}
			}
		}
		return results;
	}

}
