package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.MultiOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class of all functions within an expression.
 * 
 * 
 */
public abstract class Function extends MultiOperand {
   
   /** the token represents the function and associated text */
   public final Functions token;
   
   // CONSTRUCTOR
   
   public Function(Functions token){
      this.token = token; 
   }
   
   /**
    * Sets the type of the previous operator of this function (Backward link)  
    */
   public TypeDefinition setBaseTd(TypeDefinition baseTd){
      return this.baseTd = baseTd;
   }

   // Overriding methods (Forward links) 
   
   @Override
   public void initialize(TypeDefinition baseTd, ValidationContext ctx) throws ValidationFailedException {
      // The baseTd argument is not used. initializeType reads the field set by setBaseTd, so
      // setBaseTd has to be called before initialize.
      segmentType = initializeType(ctx);
   }
   
   @Override
   public PropertyDefinition getSegmentPropDef(){
      // Functions have no properties
      return null; 
   }
   
   @Override
   public  List<IElement> evaluateSegment(List<IElement> elements, EvaluationContext ctx) throws EvaluationException{      
      List<IElement> results = null;      
      // Vector functions may evaluate their operands once per input element. Scalar functions get
      // the input list directly. Both results then go through applyFilter.
      if(this instanceof IVectorFunction){ // vectorFunctions
         results = evaluateVectorFunction(elements, ctx);
      } else{ // scalarFunctions
         results = evaluateFunction(elements, ctx);               
      }   
      return applyFilter(results, ctx);
   }  
   
   // Function methods
   
   protected abstract List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) throws EvaluationException;
   
   // VectorFunction related methods
   
   /**
    * Handles vectorFunctions, which considers or which are considered as vector elements.
    */
   protected List<IElement> evaluateVectorFunction(List<IElement> elements, EvaluationContext ctx) throws EvaluationException{
      List<IElement> results = new ArrayList<IElement>();
      
      // If function can work over list of elements without additional helper elements
      if(useElementsFromInput()){         
         return evaluateFunction(elements, ctx);
      }
      
      // If function can work without input 
      if(elements.isEmpty()){
         // With no input, the operands are evaluated once against a null element, so the function
         // can still produce a result.
         return evaluateFunction(evaluateOperandsToInputList(null, ctx), ctx);
      }
   
      for(IElement ele: elements){
         // Each input element gets its own operand evaluation and function call. The results are
         // concatenated in input order.
         results.addAll(evaluateFunction(evaluateOperandsToInputList(ele, ctx), ctx));
      }
      return results;
   }   
   
   /**
    * If true, list of elements is passed as input.
    * Implementation, which do not want to use the list of elements from previous segment, has to override this method.
    */
   protected boolean useElementsFromInput(){
      return operands.isEmpty();
   }
   
   /**
    * Creates list of elements depending on given parameters.
    * Default implementation evaluates a list of elements through all operands.
    */
   protected List<IElement> evaluateOperandsToInputList(IElement element, EvaluationContext ctx) throws EvaluationException{      
      // Loops through parameters
      ArrayList<IElement> results = new ArrayList<IElement>();
      for(IOperand operand: operands){      
         results.addAll(Evaluator.evaluateElement(element, operand, ctx));
      }
      return results;
   }
   
   // Segment text methods
   
   @Override
   public String getName(){
      return token != null ? token.getPartitionText() : "";
   }
   
   @Override
   public String getSegmentString(){
      StringBuilder sb = new StringBuilder(token != null ? token.getPartitionText() : "");
      
      // Some functions have no parameters
      if(!operands.isEmpty()){
         // The closing bracket is appended even when there are no operands.
         sb.append(super.getSegmentString());
      }      
      sb.append(")");
      return sb.toString();
   }
}
