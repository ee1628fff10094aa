package de.evbenia.model.evaluation.entities.operands;

import de.evbenia.model.elements.entities.BooleanElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.ruleparsing.entities.ValidationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * A boolean constant that may be used in boolean operations like AND and OR.
 * 
 */
public class BooleanOperand extends AbstractOperand {
    
    private boolean value;
    
    /**
     * Creates a new node for a constant boolean element.
     * 
     * @param value the boolean value
     */
    public BooleanOperand(boolean value) {
        this.value = value;
    }
    
    
    //=======================================
    // basic API
    //=======================================
    
    @Override
    public String getName() {
        // Yields "true" or "false", which toString and equalsSegment compare.
        return "" + value;
    }
    
    
    //=======================================
    // no more nodes below
    //=======================================
    
    @Override
    protected TypeDefinition initializeType(ValidationContext ctx) {
        // The type is always boolean, whatever the base type.
        return BaseTypeFactory.getBooleanType();
    }
    
    @Override
    public boolean isBooleanSegment() {
        return true;
    }
    
    
    //=======================================
    // evaluation
    //=======================================
    
    @Override
    public List<IElement> evaluateSegment(List<IElement> elements, EvaluationContext ctx) {
        // does not read p-filters, but outputs a boolean
        List<IElement> results = new ArrayList<IElement>();
        // Input elements are ignored; exactly one new BooleanElement is returned, so in-place
        // negation in evaluate never alters the constant.
        results.add(new BooleanElement(value));
        
        return results;
    }
    
    
    //=======================================
    // evaluation specifics
    //=======================================
    
    @Override
    public boolean equals(Object obj) {
        // Replaces the text-based base equality: only the value counts, while unary, filter and
        // next segment are ignored; the hashCode of 1 or 0 matches this.
        if (!(obj instanceof BooleanOperand))
            return false;
        
        return (this.value == ((BooleanOperand)obj).value);
    }
    
    @Override
    public int hashCode() {
        return value ? 1 : 0;
    }
}
