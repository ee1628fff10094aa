/*
 * Keeps only the elements that share a key with at least one other element, in their input order.
 * The key is the element's own value, or each value an operand yields for the element.
 * evaluateFunction chooses where the list and the keys come from, and findDoubleReferences does
 * the matching in two passes.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Represents the getMultiple function.
 * 
 * 
 */
public class GetMultipleFunction extends AbstractListFunction{

	// CONSTRUCTOR

	public GetMultipleFunction(Functions token) {
		super(token);
	}

	// Overwriting methods
   
   @Override
   public void checkOperandType(IOperand operand, int i) throws ValidationFailedException {
      if(i > 0)
         throw new ValidationFailedException(ValidationError.NOT_ALLOWED_TOO_MANY_PARAMETERS);
   }
   
   @Override
   public List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) throws EvaluationException{      
      // Without inbound elements the operand is evaluated to get the list, and elements are then
      // compared by their own values.
      if(elements.isEmpty() && !operands.isEmpty()){ // Usage without inbound elements: the operand supplies the list
         elements = operands.get(0).evaluate(elements, ctx);
         return findDoubleReferences(elements, null, ctx);
         
      } else if(operands.isEmpty()){ // Usage with direct list of elements     
         return findDoubleReferences(elements, null, ctx);

      } else if(!elements.isEmpty() && !operands.isEmpty()){ // Usage with inbound elements and segment parameter operand
         // With both, the operand maps each inbound element to the values it is compared by.
         return findDoubleReferences(elements, operands.get(0), ctx);
      }
      return new ArrayList<IElement>();
   }
   
   /**
    * For example values A, B, A give the first and third element; B has no match and is dropped.
    */
   private List<IElement> findDoubleReferences(List<IElement> elements, IOperand operand, EvaluationContext ctx) throws EvaluationException{
      List<IElement> results = new ArrayList<IElement>();
      Set<Object> exists = new HashSet<Object>();
      Map<Object,IElement> map = new HashMap<Object,IElement>();
      
      for(IElement element: elements){
         List<Object> references = new ArrayList<Object>();
         
         if(operand != null){
            List<IElement> plist = Evaluator.evaluateElement(element, operand, ctx);            
            for(IElement ref: plist){
               references.add(ref.getValue());
            }
         } else{ 
            references.add(element.getValue());
         }
         
         for(Object ref: references){   
            // The first element seen with a key is remembered; any later one with that key marks
            // both, so three sharing a key are all kept.
            if(!map.containsKey(ref)){
               map.put(ref, element);
            } else{
               // An element whose operand yields the same value twice matches itself here and is
               // kept.
               exists.add(map.get(ref));
               exists.add(element);
            }
         }           
      }
      
      // The second pass keeps input order, and an element listed twice in the input appears twice
      // if marked.
      for(IElement element: elements){         
         if(exists.contains(element)){
            results.add(element);
         }
      }            
      return results;
   }
}
