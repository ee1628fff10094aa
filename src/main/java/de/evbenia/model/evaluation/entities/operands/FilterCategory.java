package de.evbenia.model.evaluation.entities.operands;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.filters.SegmentFilter;
import de.evbenia.model.filters.process.ParametricFiltersManager;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.ITokens;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.List;

/**
 * This class represents the specification of filter category names. The name is already fixed, but not whether it will
 * hold parameters.
 * 
 */
public class FilterCategory extends AbstractOperand implements IParameterCategory {
    
    /**
     * Stays empty until set when the no-argument constructor is used.
     */
    private String name = "";
    public boolean hasParameterValues;
    
    /**
     * Reference of the filter category value (is null, if the category does not exist).
     */
    public FilterCategory orig;
    
    /**
     * Creates an operand that holds the specification of a category name. This is not allowed to have a <tt>next</tt>
     */
    public FilterCategory() {}
    
    /**
     * Creates an operand that holds the specification of the category name.
     * 
     * @param name the name of the category
     */
    public FilterCategory(String name) {
        this.name = name;
    }
    

    @Override
    public String getName() {
        // After a successful initialize, the registered category's name is reported.
        if (orig != null)
            return orig.getName();
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
    
    @Override
    public boolean hasParameterValues() {
        return hasParameterValues;
    }
    
    /**
     * This and the two setters below ignore their argument, so parent, filter and next segment
     * stay null and evaluation never chains further.
     */
    @Override
    public void setParent(IOperand parent) {
        // not permitted to have a parent
    }
    
    @Override
    public void setFilter(SegmentFilter filter) {
        // not permitted to have a filter
    }
    
    @Override
    public void setNextSegment(IOperand next) {
        // not permitted to have next elements
    }
    
    
    //=======================================
    // basic validation
    //=======================================
    
    @Override
    public void initialize(TypeDefinition baseTd, ValidationContext ctx) throws ValidationFailedException {
        
        // super.initialize is not called, so baseTd and segmentType stay null; isAbsolute is then
        // true and getSegmentType returns null.
        ParametricFiltersManager pMgr = ctx.getPFilterMgr();
        Object[] categories = pMgr.getCategoryNames();
        for (int i = 0; i < categories.length; i++) {
            // Assumes the manager's category names are FilterCategory instances; any other entry
            // fails the cast.
            FilterCategory candidate = (FilterCategory)categories[i];
            // Matching is by name through equals; the first match becomes orig, and no match
            // raises NOT_VALID_CATEGORY_NAME.
            if (candidate.equals(this)) {
                orig = candidate;
                return;
            }
        }
        throw new ValidationFailedException(ValidationError.NOT_VALID_CATEGORY_NAME);
    }
    
    @Override
    public ITokens adaptToken(ITokens logicalToken) {
        // Whatever token is passed, this operand is treated as a category token.
        return Tokens.CATEGORY;
    }
    
    
    //=======================================
    // evaluation
    //=======================================
    
    @Override
    public List<IElement> evaluateSegment(List<IElement> elements, EvaluationContext ctx) {
        // normally the filter evaluates the category name.
        return elements;
    }
    
    
    //=======================================
    // evaluation specifics
    //=======================================
    
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FilterCategory))
            return false;
        
        // Compares names only, via getName, so hasParameterValues does not affect equality;
        // hashCode uses the same name.
        return getName().equals(((FilterCategory)obj).getName());
    }
    
    @Override
    public int hashCode() {
        return getName().hashCode();
    }
}
