/*
 * Reduces a list to its first element, accepting at most one operand, which is reported as the
 * first operand when present.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.List;

public class FirstFunction extends AbstractListFunction implements IVectorFunction {
   
   
   public FirstFunction(Functions token) {
      super(token);
   }

   @Override
   public void checkOperandType(IOperand operand, int index) throws ValidationFailedException {
      if(index > 0)
         throw new ValidationFailedException(ValidationError.NOT_ALLOWED_TOO_MANY_PARAMETERS);
   }

   @Override
   protected IOperand getFirstOperandIfApplicable() {
      if (!operands.isEmpty()) return operands.get(0);
      return null;
   }

   @Override
   public List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx){
      List<IElement> results = new ArrayList<IElement>();
      try{      
         // Reading index zero of an empty list throws; the catch turns that into an empty result,
         // so [a, b, c] gives [a] and [] gives [].
         results.add(elements.get(0));      
      }
      catch(Exception e){
         
      }
      return results;
   }
}
