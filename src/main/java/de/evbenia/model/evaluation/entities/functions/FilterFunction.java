/*
 * Narrows a list of elements to those that satisfy the filter group currently selected for a named
 * category. The first navigation segment given as a parameter becomes the FilterCategory, which
 * validation requires as the only operand and uses to look up filter groups; when groups exist the
 * category is marked as offering parameter values. At evaluation the context's selected group
 * supplies a condition that is applied to each element on its own, and the available groups are
 * exposed as parameter values.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.FilterCategory;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.IParameterCategory;
import de.evbenia.model.evaluation.entities.operands.IParameterValue;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.filters.entities.NamedFilterGroup;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the filter function.
 * 
 * 
 */
public class FilterFunction extends AbstractSequenceFunction implements IFilterFunction{
   
   /** the associated filter category */
   public FilterCategory category;
   
   // CONSTRUCTOR
   
   public FilterFunction(Functions token) {
      super(token);
   }
   
   // ABSTRACT METHODS
   
   @Override
   public IOperand adaptOperand(IOperand operand){
      
      // All segments treated as category, independent from the name of the segment
      if(operand instanceof NavigationSegment && operands.isEmpty()){
         // Only the first operand is converted, and the new category is also stored in the field
         // that later lookups rely on.
         return category = new FilterCategory(operand.getName());
      }
      return operand;
   }
   
   @Override
   public void checkOperandType(IOperand operand, int index) throws ValidationFailedException {
      if(index == 0){   
         if(!(operand instanceof FilterCategory)){
            throw new ValidationFailedException(ValidationError.NOT_VALID_OPERATOR);
         }   
      } else{
         // Any operand after the category is rejected.
         throw new ValidationFailedException(ValidationError.NOT_ALLOWED_TOO_MANY_PARAMETERS);
      }
   }
   
   @Override
   protected TypeDefinition initializeType(ValidationContext ctx) throws ValidationFailedException {
      // Initializing FilterFunction 
      if(operands.isEmpty()){
         throw new ValidationFailedException(ValidationError.PARAMETER_EXPECTED);
      }      
      
      // Relies on category having been set by adaptOperand, since a non-empty operand list passed
      // the check that its first operand is a FilterCategory.
      List<NamedFilterGroup> filters = ctx.getPFilterMgr().getFilterGroups(category);
      
      if(filters == null){
         throw new ValidationFailedException(ValidationError.PARAMETER_EXPECTED);
      }      
      
      // The category offers parameter values only if filter groups are defined
      if(!filters.isEmpty()){
         category.hasParameterValues = true;
      }
      // Filtering keeps the element type of the previous segment.
      return baseTd;
   }
   
   @Override
   public List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) throws EvaluationException {      
      List<IElement> result = new ArrayList<IElement>();
      if(ctx != null){
         IOperand condition = getParametricCondition(ctx);         
         // With no selected group or no condition, the input list itself is returned unchanged,
         // not a copy.
         if(condition == null) return elements;
         
         for(IElement obj: elements){   
            // A condition that is not boolean filters nothing: every element is kept.
            if(!condition.isBooleanType()){
               result.add(obj);
               continue;
            }      
            
            List<IElement> list = new ArrayList<IElement>();
            list.add(obj);   
            // Each element is evaluated alone so the condition's results belong to that element
            // only.
            List<IElement> evaluated = condition.evaluate(list, ctx);
            
            // An element is kept as soon as any result is true, so a condition yielding [false,
            // true] keeps it once.
            for(IElement cond: evaluated){
               if(cond.getBooleanValue()){
                  result.add(obj);
                  break;
               }
            }
         }
         return result;
      }
      // Without a context nothing passes and the result is empty.
      return result;
   }      
   
   // Getter
   
   @Override
   public IParameterCategory getCategory(){
      return category;
   }   
   
   // Methods for parameter settings   
   
   @Override
   public IOperand getParametricCondition(EvaluationContext ctx){
      NamedFilterGroup group = ((NamedFilterGroup)ctx.getSelectedValue(category));
      return group != null ? group.getFilterCondition(getSegmentType()) : null;
   }
   
   @Override
   public List<IParameterValue> getParameterValues(EvaluationContext ctx){
      List<IParameterValue> elements = new ArrayList<IParameterValue>();
      // Returns an empty list rather than null when the category has no filter groups.
      List<NamedFilterGroup> filters = ctx.getFiltersManager().getFilterGroups(category);
      if(filters != null)
         elements.addAll(filters);
      return elements;
   }
}
