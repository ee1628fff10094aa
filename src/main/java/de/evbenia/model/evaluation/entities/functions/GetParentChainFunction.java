/*
 * Walks the "parent" property upward from each inbound element and returns every ancestor found,
 * each wrapped as an EvaluationResultSegment. The function takes no parameters and keeps the
 * previous segment's type. A visited set shared across all inbound elements stops cycles and means
 * an ancestor common to several inputs is listed once.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.core.utils.InvalidArgumentException;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Represents the getParentChain function, which returns the chain of parent elements.
 * 
 * 
 */
public class GetParentChainFunction extends Function {
   
   // CONSTRUCTOR

   public GetParentChainFunction(Functions token) {
      super(token);
   }
   
   // Overriding methods 
   
   @Override
   public void checkOperandType(IOperand operand, int i) throws ValidationFailedException {
      // Called for each operand given, so any parameter fails validation.
      throw new ValidationFailedException(ValidationError.NOT_ALLOWED_PARAMETERS);
   }
   
   @Override
   protected TypeDefinition initializeType(ValidationContext ctx){
      return baseTd;
   }
   
   @Override
   protected List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx){
      List<IElement> results = new ArrayList<IElement>();
      Set<TypedElement> set = new HashSet<TypedElement>();
      
      // Requesting PropertyDefinition
      PropertyDefinition pd = baseTd != null ? baseTd.getPropDef("parent") : null;      
      // If the previous type has no "parent" property the result is empty.
      if(pd != null){
         for(IElement element: elements){
           Object value = element.getValue();
           // Elements whose value is not a TypedElement contribute nothing.
           if(value instanceof TypedElement){
              TypedElement te = (TypedElement)value;
              collectParents(results, set, te, pd, true);
           }
         }      
      }
      return results;
   }
   
   private void collectParents(List<IElement> results, Set<TypedElement> set, TypedElement te, PropertyDefinition pd, boolean firstTime){
      if(te != null){        
         // The starting element is neither added nor put in the visited set; for a chain A to B to
         // C, starting at A yields B then C.
         if(!firstTime){
            results.add(new EvaluationResultSegment(null, this, te));
            set.add(te);
         }         
         // If reading the parents fails, that branch ends quietly and the results gathered so far
         // are kept.
         try {
            List<TypedElement> list = PropertyHandler.getRelatedAsList(te, pd);
            // Each parent is descended into before its siblings, so ancestors come out in
            // depth-first order.
            for(TypedElement parent: list){   
               // Skip parents already visited to avoid cycles
               if(!set.contains(parent)){   
                  collectParents(results, set, parent, pd, false);    
               }
            }
         } catch (InvalidArgumentException e) {}
      }
   }
}
