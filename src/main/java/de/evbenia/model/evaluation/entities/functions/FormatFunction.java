/*
 * Turns dates and numbers into strings using a pattern taken from the first operand, and passes
 * other values through as their string value. With at most one operand the inbound elements are
 * formatted; with more, each inbound element is fed to the operands after the first to produce the
 * values to format. The formatters are built lazily from the first date or numeric element and
 * kept in fields, so the pattern and settings chosen then are reused for every later element
 * handled by this instance.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.formatting.DateFormatter;
import de.evbenia.model.evaluation.formatting.NumberFormatter;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.INumericTypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the format function, which formats dates and numbers by a pattern.
 * 
 * 
 */
public class FormatFunction extends AbstractStringFunction implements IVectorFunction{
   
   /**
    * Stay null until the first element of that kind is formatted and are not reset here.
    */
   DateFormatter dateFormatter;
   NumberFormatter numberFormatter;
   
   // CONSTRUCTOR

   public FormatFunction(Functions token) {
      super(token);
   }
   
   // Overriding methods
   
   @Override
   protected TypeDefinition initializeType(ValidationContext ctx) throws ValidationFailedException {
      if(operands.isEmpty())
         throw new ValidationFailedException(ValidationError.DOUBLEQUOTE_EXPECTED);
      
      // A lone operand is only the pattern, so it is accepted only when the previous segment is of
      // the string type.
      if(operands.size() == 1 && baseTd != BaseTypeFactory.getStringType())
         throw new ValidationFailedException(ValidationError.MORE_PARAMETERS_EXPECTED);
         
      return super.initializeType(ctx);
   }
   
   @Override
   protected boolean useElementsFromInput() {
      return operands.size() <= 1 ? true : false;
   }
   
   @Override
   protected List<IElement> evaluateOperandsToInputList(IElement element, EvaluationContext ctx) throws EvaluationException {
      // Loops through parameters from index 1 
      ArrayList<IElement> results = new ArrayList<IElement>();
      // Starts at 1 because operand 0 is the pattern, not a value to format.
      for(int i = 1; i < operands.size(); i++){   
         results.addAll(Evaluator.evaluateElement(element, operands.get(i), ctx));
      }
      return results;
   }
   
   @Override
   public List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) throws EvaluationException {             
      // Calculating new list of elements   
      List<IElement> results = new ArrayList<IElement>();
      for(IElement element: elements){
         TypeDefinition td = element.getType();
         String text = "";
         if(td == BaseTypeFactory.getDateType()){
            if(dateFormatter == null){
               // The pattern operand is evaluated against the current element; an empty result
               // falls back to an empty pattern.
               List<IElement> list = (Evaluator.evaluateElement(element, operands.get(0), ctx));
               String pattern = !list.isEmpty() ? list.get(0).getStringValue() : "";
               dateFormatter = new DateFormatter(pattern, true);
            }
            text = dateFormatter.format(element);
         } else if(td instanceof INumericTypeDefinition){
            if(numberFormatter == null){
               List<IElement> list = (Evaluator.evaluateElement(element, operands.get(0), ctx));
               String pattern = !list.isEmpty() ? list.get(0).getStringValue() : "";
               // The integer setting is fixed by the first numeric element: if it is an integer,
               // later decimals go through that same formatter.
               numberFormatter = new NumberFormatter(pattern, td == BaseTypeFactory.getIntegerType(), true);
            }
            text = numberFormatter.format(element);
         } else{
            // Neither a date nor numeric: the element's own string value is used with no pattern.
            text = element.getStringValue();
         }         
         results.add(new StringElement(text));
      }
      return results;
   }
}
