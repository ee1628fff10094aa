/*
 * Removes duplicate elements from a list, keeping the first occurrence of each and the original
 * order. Without an operand, elements are compared by their string value. With one operand, each
 * element is compared by the values that operand yields for it, joined into a key by
 * makeStringKey. When the input is empty, the operand itself supplies the list, which is then
 * reduced by string value. Validation allows at most one operand and takes the result type from it
 * when no base type is set.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.AbstractOperand;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * An implementation of the single evaluation function of the rule language.
 *
 */
public class SingleFunction extends AbstractListFunction{


	public SingleFunction(Functions token) {
		super(token);
	}

	
	@Override
	public void checkOperandType(IOperand operand, int index) throws ValidationFailedException {
		
		// Only index 0 may hold an operand, so a second operand fails validation.
		if(index > 0){
			throw new ValidationFailedException(ValidationError.NOT_ALLOWED_TOO_MANY_PARAMETERS);
		}
	
	}

	@Override
	protected TypeDefinition initializeType(ValidationContext ctx) throws ValidationFailedException {
		
		// Without a base type, the result type comes from the single operand, which must then
		// exist.
		if(baseTd == null){
			IOperand op = getFirstOperandIfApplicable();
			if(op == null){			
				throw new ValidationFailedException(ValidationError.PARAMETER_EXPECTED);
			}
			return op.getResultingType();
		}
	
		return baseTd;
	}
	
	@Override
	public IOperand getThisOrNextRelevantSegment(){
		// With no operands this function does not act as its own segment; it delegates to the next
		// segment in the chain, or yields null at the end of the chain.
		return !operands.isEmpty() ? this
				 : nextSegment != null ? ((AbstractOperand)nextSegment).getThisOrNextRelevantSegment():null;
	}


	@Override
	protected IOperand getFirstOperandIfApplicable() {
		if(!operands.isEmpty()){
			return operands.get(0);
		}
		return null;
	}	

	@Override
	public List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) throws EvaluationException {
		
		// With no operand there is no key expression, so the input is deduplicated by each
		// element's string value.
		if(operands.isEmpty()){
			return uniqueElements(elements, null, ctx);
		}
		// An empty input is replaced by what the operand evaluates to, and those values are
		// deduplicated by their own string value.
		if(elements.isEmpty()){
			elements = operands.get(0).evaluate(elements,ctx);	
			return uniqueElements(elements, null, ctx);
		}
		// The operand is evaluated for each input element to build its key, but the input elements
		// themselves are what is returned.
		if(!elements.isEmpty()){
			return uniqueElements(elements, operands.get(0), ctx);
		}
		return elements;
	}

	private List<IElement> uniqueElements(List<IElement> elements, IOperand operand, EvaluationContext ctx) throws EvaluationException {
		List<IElement> results = new ArrayList<>();
		Set<Object> exists = new HashSet<>();
		
		for(IElement element : elements){
			String key = "";
			if(operand == null){
				key = element.getStringValue();
			} else{
				key = makeStringKey(Evaluator.evaluateElement(element,operand,ctx));
			}	
			// A key seen before drops the element, so for keys a, b, a the result holds only the
			// first and second elements.
			if(!exists.contains(key)){
				exists.add(key);
				results.add(element);
			}
		}
		return results;
	}

	/**
	 * Several values are concatenated with no separator, so "a" and "bc" give "abc". Null values
	 * add nothing, and a single null value or an empty list gives an empty key.
	 */
	public static String makeStringKey(List<IElement> list){
		
		if(list.size() > 1){	
			StringBuilder sb = new StringBuilder();
			
			for(IElement param : list){
				Object value = param.getValue();
				if(value != null){
					sb.append(value.toString());
				}
			}
			return sb.toString();
		}
		if(list.size() == 1){
			Object value = list.get(0).getValue();
			if(value != null){
				return value.toString();
			} else{
				return "";
			}
		}
		return "";

	}

}
