package de.evbenia.model.evaluation.entities.operands;

import de.evbenia.model.elements.entities.BooleanElement;
import de.evbenia.model.elements.entities.DecimalElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.filters.SegmentFilter;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.ITokens;
import de.evbenia.model.ruleparsing.entities.constants.OperationPriorities;

import java.util.ArrayList;
import java.util.List;

/**
 * The super class of all operands.
 * 
 */
public abstract class AbstractOperand implements IOperand {
    
    /** a filter using parameters (e.g. RoleChangeEnabled) or expressions to reduce the possible results */
    public SegmentFilter filter;
    
    public IOperand parent;             // the parent segment, or if missing the root segment
    
    protected IOperand nextSegment;     // if not the last segment it refers to the next one
    
    // a value may have an unary operator, which negates the result
    protected ITokens unary;
    
    
    //=======================================
    // basic API
    //=======================================
    
    @Override
    public OperationPriorities getPriority() {
        return OperationPriorities.SINGLE_ITEM;
    }
    
    @Override
    public String getName() {
        return "";
    }
    
    public String getSegmentString() {
        return getName();
    }
    
    @Override
    public IOperand getParent() {
        return parent;
    }
    
    @Override
    public void setParent(IOperand parent) {
        this.parent = parent;
    }
    
    @Override
    public boolean hasFilter() {
        return (filter != null && filter.condition != null);
    }
    
    @Override
    public SegmentFilter getFilter() {
        return filter;
    }
    
    @Override
    public void setFilter(SegmentFilter filter) {
        this.filter = filter;
    }
    
    @Override
    public IOperand getNextSegment() {
        return this.nextSegment;
    }
    
    /**
     * Skips segments that are not relevant themselves; null when this is the last segment or
     * nothing relevant follows.
     */
    @Override
    public IOperand getNextRegularSegment() {
        return (this.nextSegment != null) ? nextSegment.getThisOrNextRelevantSegment() : null;
    }
    
    /**
     * Follows relevant segments to the end of the path; returns this when no relevant segment
     * follows.
     */
    @Override
    public IOperand getLastRelevantSegment() {
        if (nextSegment == null)
            return this;
        IOperand next = nextSegment.getThisOrNextRelevantSegment();
        return (next != null) ? next.getLastRelevantSegment() : this;
    }
    
    @Override
    public IOperand getThisOrNextRelevantSegment() {
        return this;
    }
    

    /**
     * Searches backwards for the operand, which has set the calculations so far. That will
     * usually be the top of the path or the last own TYPE segment.
     * 
     * @return the relevant parent or null, if the parent is null
     */
    public IOperand getPreviousRelevantSegment() {
        if (parent == null)
            return null;
        // A parent counts as relevant when getThisOrNextRelevantSegment returns the parent itself;
        // otherwise the search goes further up. The cast requires every non-relevant parent to be
        // an AbstractOperand.
        if (parent == parent.getThisOrNextRelevantSegment())
            return parent;
        return ((AbstractOperand)parent).getPreviousRelevantSegment();
    }
    
    @Override
    public void setNextSegment(IOperand nextSegment) {
        this.nextSegment = nextSegment;
    }
    
    // calculated after the AST is ready
    
    /**
     * The base type in case of an absolute operand is null. Otherwise it is filled during
     * the validation.
     */
    protected TypeDefinition baseTd;
    
    /**
     * the type of this segment. This may differ from {@link #getResultingType()} for filters
     * and for the last TYPE segment of an operand.
     */
    protected TypeDefinition segmentType;
    
    @Override
    public TypeDefinition getBaseType() {
        // Falls back to the parent's segment type when no base type was set. isAbsolute looks only
        // at the field, so an operand with a parent but no base type still counts as absolute.
        return baseTd != null ? baseTd : (parent != null) ? parent.getSegmentType() : null;
    }
    
    @Override
    public IOperand adaptOperand(IOperand newNext) {
        return newNext;
    }
    
    @Override
    public ITokens adaptToken(ITokens logicalToken) {
        return logicalToken;
    }
    
    @Override
    public TypeDefinition getParameterBase(TypeDefinition valueBase, int paramIndex) {
        return valueBase;
    }
    
    @Override
    public IOperand getParameterParent(int paramIndex) {
        return this;
    }
    
    @Override
    public void initialize(TypeDefinition baseTd, ValidationContext ctx) throws ValidationFailedException {
        // baseTd must be set before initializeType so subclasses can resolve their type against
        // it.
        this.baseTd = baseTd;
        this.segmentType = initializeType(ctx);
    }
    
    /**
     * initializes a (TYPE) Segment, but not the filter and next segment.
     * 
     * @return the type of the segment
     */
    protected TypeDefinition initializeType(ValidationContext ctx) throws ValidationFailedException {
        
        return null; // this is by default not valid
    }
    
    @Override
    public boolean isTypeSegment() {
        return false;
    }
    
    /**
     * The resulting type, the resulting property definition and the type checks below all delegate
     * to the last relevant segment; this segment answers only when nothing relevant follows.
     */
    @Override
    public TypeDefinition getResultingType() {
        IOperand next = getNextRegularSegment();
        return (next != null) ? next.getResultingType() : getSegmentType();
    }
    
    @Override
    public TypeDefinition getSegmentType() {
        return segmentType;
    }
    
    @Override
    public PropertyDefinition getResultingPropDef() {
        IOperand next = getNextRegularSegment();
        return (next != null) ? next.getResultingPropDef() : getSegmentPropDef();
    }
    
    @Override
    public PropertyDefinition getSegmentPropDef() {
        return null;
    }
    
    @Override
    public boolean isValid() {
        // A filter without a condition is not checked here.
        if (filter != null && filter.condition != null && !filter.condition.isValid())
            return false;
        if (nextSegment != null && !nextSegment.isValid())
            return false;
        return isValidSegment();
    }
    
    /**
     * This method allows to determine, whether the code {@link #initialize} already initialized this instance
     * completely. This is true by default
     */
    @Override
    public boolean isValidSegment() {
        return true;
    }
    
    @Override
    public boolean isEditable() {
        // a filter is not checked, since it does not return any type
        
        IOperand next = getNextRegularSegment();
        if (next != null && !next.isEditable())
            return false;
        
        // in the last element the element must be true (the type segment must have a property segment)
        if (isTypeSegment() && next == null)
            return false;
        
        return isNotNotEditableSegment();
    }
    
    /**
     * Determines if the current segment is not blocking for an editable operand.
     * 
     * @return true if editable, false if not
     */
    protected boolean isNotNotEditableSegment() {
        // Segments block editing by default; only subclasses returning true make a path editable.
        return false;
    }
    
    public boolean isAbsolute() {
        return baseTd == null;
    }
    
    @Override
    public boolean isNumericType() {
        IOperand next = getNextRegularSegment();
        return (next != null) ? next.isNumericType() : isNumericSegment();
    }
    
    @Override
    public boolean isNumericSegment() {
        return false;
    }
    
    @Override
    public boolean isNegative() {
        // Any unary token counts as negation; which token it is does not matter.
        return unary != null;
    }
    
    @Override
    public void setUnary(ITokens unary) {
        this.unary = unary;
    }
    
    @Override
    public boolean isBooleanType() {
        IOperand next = getNextRegularSegment();
        return (next != null) ? next.isBooleanType() : isBooleanSegment();
    }
    
    @Override
    public boolean isBooleanSegment() {
        return false;
    }
    
    @Override
    public boolean isDateType() {
        IOperand next = getNextRegularSegment();
        return (next != null) ? next.isDateType() : isDateSegment();
    }
    
    @Override
    public boolean isDateSegment() {
        return false;
    }
    
    @Override
    public boolean isToManyRelationPath() {
        PropertyDefinition propDef = getSegmentPropDef();
        IOperand parent = getParent();
        // A path is to-many when this segment or any ancestor is a to-many property.
        return ((propDef != null && propDef.isToMany()) || (parent != null && parent.isToManyRelationPath()));
    }
    
    @Override
    public boolean isCreatingResultSegment() {
        return false;
    }
    
    
    //=======================================
    // main evaluation
    //=======================================
    
    @Override
    public List<IElement> evaluate(List<IElement> elements, EvaluationContext ctx) throws EvaluationException {
        
        List<IElement> results = null;
        
        results = evaluateSegment(elements, ctx);
        
        // A null or empty segment result stops the chain: later segments are not evaluated,
        // negation is skipped and a new empty list is returned.
        if (results != null && !results.isEmpty()) {
            if (nextSegment != null) {
                
                // The next segment receives this segment's results as its input elements.
                results = nextSegment.evaluate(results, ctx);
            }
            // Negation is applied once, to the results of the whole remaining chain, and changes
            // the elements in place: integer 5 becomes -5, boolean true becomes false.
            if (isNegative()) {
                for (IElement element : results) {
                    if (element instanceof EvaluationResultSegment) {
                        ((EvaluationResultSegment)element).setNegative();
                    } else if (element instanceof IntegerElement) {
                        ((IntegerElement)element).value = -((IntegerElement)element).value;
                    } else if (element instanceof DecimalElement) {
                        ((DecimalElement)element).value = -((DecimalElement)element).value;
                    } else if (element instanceof BooleanElement) {
                        ((BooleanElement)element).value = !(((BooleanElement)element).value);
                    } else {
                        // Any other element type, such as a string or a date, cannot be negated
                        // and aborts evaluation.
                        throw new de.evbenia.core.utils.InternalError("The operand " + getClass().getSimpleName()
                                                + " returns elements of type " + element.getClass().getSimpleName()
                                                + " which is not intended for unary operators");
                    }
                }
            }
        } else {
            results = new ArrayList<IElement>();
        }
        return results;
    }
    
    @Override
    public List<IElement> applyFilter(List<IElement> elements, EvaluationContext ctx) throws EvaluationException {
        // Unlike hasFilter, a filter without a condition is still evaluated here.
        if (filter != null)
            elements = filter.evaluate(elements, ctx);
        return elements;
    }
    
    
    //=======================================
    // nodes and procedures specifics
    //=======================================
    
    /**
     * Note, it is only called from classes that are equal (getClass), but not same.
     * Essentially it is only relevant in differences between const, varpatterns and expressions.
     * 
     * @return true if the segment looks like the submitted one
     */
    @Override
    public boolean equalsSegment(IOperand segment) {
        // The class check comes first, so the cast cannot fail; unary tokens must also match, with
        // both null counting as equal.
        return getClass() == segment.getClass()
                && getSegmentString().equals(((AbstractOperand)segment).getSegmentString())
                && equalsUnary(segment);
    }
    
    protected boolean equalsUnary(Object segment) {
        return ((unary == null && ((AbstractOperand)segment).unary == null) || (unary != null && unary
                                                                                .equals(((AbstractOperand)segment).unary)));
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == null)
            return false;
        // Equality and hashCode both rest on toString, so operands printing the same text are
        // equal and hash alike.
        if (getClass() != obj.getClass())
            return false;
        if (obj instanceof AbstractOperand)
            return this.toString().equals(((AbstractOperand)obj).toString());
        return false;
    }
    
    @Override
    public int hashCode() {
        return toString().hashCode();
    }
    
    @Override
    public String toString() {
        // Format is the unary text, the segment string, the filter in brackets, then "." and the
        // next segment; unary "-", segment "a", filter "f" and next "b" give "-a[f].b".
        StringBuilder sb = new StringBuilder();
        if (unary != null)
            sb.append(unary.getText());
        sb.append(getSegmentString());
        if (filter != null)
            sb.append('[').append(filter.toString()).append(']');
        if (nextSegment != null)
            sb.append('.').append(nextSegment.toString());
        return sb.toString();
    }
}
