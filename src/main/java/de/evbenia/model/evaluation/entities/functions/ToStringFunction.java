package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.ruleparsing.entities.constants.Functions;

import java.util.ArrayList;
import java.util.List;

/**
 * The function = toString() converts the element into a StringElement. If the element is a
 * EvaluationResultSegment the property definition is used to transform its values into a text (attribute .adaptedValue)
 * 
 */
public class ToStringFunction extends AbstractStringFunction implements IVectorFunction {
    
    /**
     * Creates a new operand that transforms the current element into a String. It should be used with the token
     * {@link de.evbenia.model.ruleparsing.entities.constants.Functions#TO_STRING Functions.TO_STRING}
     * 
     */
    public ToStringFunction(Functions token) {
        super(token);
    }
    
    
    //=======================================
    // evaluation
    //=======================================
    
    @Override
    public List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) {
        List<IElement> results = new ArrayList<IElement>();
        // Once a segment with a value-bearing property definition is seen, that definition is used
        // for every later element of the list, including elements that are not segments.
        PropertyDefinition valuePd = null;
        
        for (IElement element : elements) {
            if (element instanceof EvaluationResultSegment) {
                PropertyDefinition pd = ((EvaluationResultSegment) element).getPd();
                if (pd != null && pd.hasValues())
                    valuePd = pd;
            }
            
            // Without such a definition a null element becomes an empty string, so each input
            // element yields exactly one StringElement.
            String txt = (valuePd != null) ? valuePd.getAdaptedValue(element) : (element != null) ? element.getStringValue() : "";
            results.add(new StringElement(txt));
        }
        return results;
    }
}
