/*
 * Sorts a list of elements in place with a comparator built from the function's operands. Operands
 * that are the text asc or desc, in any case, set the direction. Every other operand is evaluated
 * against both elements and the results compared, with the first non-zero result deciding. In
 * absolute mode the first operand instead produces the input list and is left out of the
 * comparison. evaluateFunction stores the evaluation context in a field so the comparator can read
 * it during the sort.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.TextOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.ruleparsing.entities.constants.Functions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * An implementation of the sort evaluation function of the rule language.
 *
 */
public class SortFunction extends AbstractListFunction implements IVectorFunction{

	private static final String ASC = "asc";
	private static final String DESC = "desc";

	
	private EvaluationContext ctx;
	
	public class CompareSegmentResult implements Comparator<IElement>{
		
		private final boolean ignoreFirstOperand;

		public CompareSegmentResult(boolean ignoreFirstOperand){
			this.ignoreFirstOperand = ignoreFirstOperand;
		}
		
		public int compare(IElement e1, IElement e2) {
			
			List<IOperand> tempOperands = new ArrayList<>();
			// The copy lets the first operand be removed for this comparison without changing the
			// function's own operand list.
			tempOperands.addAll(operands);
					
			if(ignoreFirstOperand){
				if(!tempOperands.isEmpty()){
					tempOperands.remove(0);
				}
			}
			
			int result = 0;
			boolean ascending = true;
			boolean hasKeyOperand = false;
			
			if(tempOperands.isEmpty()){
				result = e1.compareTo(e2);
			}
			
			for(IOperand operand : tempOperands){
			
				
				// Direction words apply to the final result wherever they appear, and the last one
				// wins, so the operands name, desc and desc, name both sort by name descending.
				if(operand instanceof TextOperand && ASC.equals(((TextOperand)operand).text.toLowerCase())){
					ascending = true;
					continue;
				}
				
				if(operand instanceof TextOperand && DESC.equals(((TextOperand)operand).text.toLowerCase())){
					ascending = false;
					continue;
				}
			
				hasKeyOperand = true;
				try{
					List<IElement> l1 = Evaluator.evaluateElement(e1, operand, ctx);
					List<IElement> l2 = Evaluator.evaluateElement(e2, operand, ctx);
					
					result = AscendingFunction.compareLists(l1, l2);
				}catch(Exception e){
					continue;
				}
				if(result != 0){
					break;
				}
			}
			// Covers an operand list that is empty or holds only direction words; in both cases
			// the elements' own compareTo decides.
			if(!hasKeyOperand){
				result = e1.compareTo(e2);
			}
			return ascending ? result : -result;
		}	
	};
	
	private final CompareSegmentResult operandComparator = new CompareSegmentResult(true);
	private final CompareSegmentResult elementComparator = new CompareSegmentResult(false);


	public SortFunction(Functions token) {
		super(token);
	}

	@Override
	protected boolean useElementsFromInput() {
		return !isAbsolute();
	}
	
	@Override
	protected List<IElement> evaluateOperandsToInputList(IElement element, EvaluationContext ctx)
			throws EvaluationException {
		// In absolute mode the first operand maps each element to the values to sort; with no
		// operands the element is evaluated with a null operand.
		return Evaluator.evaluateElement(element,!operands.isEmpty() ? operands.get(0) : null,ctx);
	}
		
	public List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) {
		this.ctx = ctx;
		// The passed list itself is reordered and returned. Collections.sort is stable, so
		// elements comparing equal keep their input order.
		Collections.sort(elements, isAbsolute() ? operandComparator : elementComparator );
		return elements;
	}

	protected int adaptResult(int result){
		return  result;
	}
}
