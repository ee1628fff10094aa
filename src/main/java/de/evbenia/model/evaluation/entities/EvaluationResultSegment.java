package de.evbenia.model.evaluation.entities;

import de.evbenia.core.activities.IDataWrapper;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IPrimitiveElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// to take over the possibility to capsle the element and
// to remmember the operand (a type is represented by a type segment operand)
public class EvaluationResultSegment implements IElement, IDataWrapper<IElement> {
	// the parent line (this one of the element, parent segments belong to)
	private EvaluationResultSegment parent;
	/**
	 * Maps an operand to a candidate segment for it, one per operand.
	 */
	public final Map<IOperand, EvaluationResultSegment> candidates = new HashMap<IOperand, EvaluationResultSegment>();
	// the captured element or null if this is not an element.
	private IElement element;
	// the path to the element as operand.
	public final IOperand operand;
	// if not filtered
	public boolean filterSucess;
	// if an existing element has been evaluated or an empty one has been created
	public boolean hasNewValue;
	// forces a double arraylist e if true
	public boolean asList;
	// if there is more than one candidate for the path (only for first element)
	public boolean multipleCandidates;
	// iff complex or line segment then a direct set context is available
	public EvaluationContext lineContext;
	// if the element is simulated as negative
	private boolean negative;


	// constructors with a known operand or type (the element may remain empty).
	public EvaluationResultSegment(EvaluationResultSegment parent, IOperand operand, IElement entry) {
		this.element=entry;
		this.parent=parent;
		this.operand = operand;
	}

	public EvaluationResultSegment(EvaluationResultSegment parent, TypeDefinition td) {
		// The operand is built from td, so a null type is rejected here instead of failing later.
		if (td==null){
			throw new de.evbenia.core.utils.InternalError("Creating an EvaluationResultSegment: the Type must not be null.");
		}
		// The element stays null; only the type is known.
		this.operand=new NavigationSegment(td);
		this.parent=parent;
	}
	
	/* special constructor for model navigation, where the type is set by the element and no parent. */
	public EvaluationResultSegment(TypedElement te){
		this.element=te;
		this.parent=null;
		this.operand=new NavigationSegment(te.getType());
	}
	
	@Override
	public Object getValue() {
		// cannot filter on boolean and numbers (always true/0), so instead change the value to negative.
		if (negative){
			IOperand op = operand.getThisOrNextRelevantSegment();
			if (op.isBooleanType()){
				return getBooleanValue();
			}else if (op.isNumericType()){
				return getNumberValue();
			}
		}
		return (element!=null)?element.getValue():null;
	}

	@Override
	public boolean getBooleanValue() {
		boolean result = (element!=null && element.getBooleanValue())?true:false;
		return negative?!result:result;
	}

	@Override
	public Number getNumberValue() {
		// With no element the result is 0. When negative, a Double is always returned, e.g. 5
		// becomes -5.0 and a missing element becomes -0.0.
		Number result=0;
		if (element!=null){
			result = element.getNumberValue();
		}
		if (negative){
			result = new Double(-result.doubleValue());
		}
		return result;
	}

	@Override
	public String getStringValue() {
		PropertyDefinition pd = getPd();
		if (pd!=null){
			// When a property definition exists, it formats the value, even when element is null.
			return pd.getAdaptedValue(element);
		}
		return (element!=null)?element.getStringValue():"";
	}

	@Override
	public boolean isIntegerType() {
		if (element!=null){
			return element.isIntegerType();
		}
		return false;
	}

	@Override
	public boolean isDefault() {
		if (element !=null && element.isDefault()){
			return true;
		}
		return false;
	}

	@Override
	public IElement getElement() {
		if (element instanceof IDataWrapper<?>){
			// One wrapper level is removed.
			return ((IDataWrapper<IElement>)element).getElement();
		}
		return element;
	}
	
	/* sets the segment as simulated negative one. Currently only numbers and booleans */
	public void setNegative(){
		negative=true;
	}

	public EvaluationResultSegment getParent() {
		return parent;
	}

	public void setParent(EvaluationResultSegment parent) {
		this.parent=parent;
	}

	public boolean isLineBase() {
		if (lineContext!=null){
			return true;
		}
		return false;
	}

	/*
	 * returns the nearest line base (if available). Gets the closest line base above this one.
	 */
	public EvaluationResultSegment getLineParent() {
		EvaluationResultSegment segment = this;
		// The search starts at the parent, so this segment itself is never returned. It gives null
		// when no ancestor is a line base.
		do{
			if (segment.getParent()==null){
				return null;
			}
			segment=segment.getParent();
		}while(!segment.isLineBase());
		return segment;
	}
	

	/* returns the closest (or this) line context if available. Can return null.*/
	public EvaluationContext getClosestLineContext(){
		EvaluationResultSegment segment = this;
		// Unlike getLineParent, this segment itself is checked first.
		do{
			if (segment.isLineBase()){
				return segment.lineContext;
			}
			segment=segment.getParent();
		}while(segment!=null);
		return null;
	}


	public TypedElement getTypedElement(){
		if (element!=null && element.getValue() instanceof TypedElement){
			return (TypedElement)element.getValue();
		}
		return null;
	}
	
	/**
	 * Sets the element to the defined one and returns if successful. The element must be a sub type or the same type of the segment
	 * which is the defined property type, or the segment is typed without context (e.g. model navigation).
	 * 
	 * @param element the element to set (may be null)
	 * @return true if the element is accepted
	 */
	public boolean setElement(IElement element) {
		if (element==null){
			PropertyDefinition pd = getPd();
			// null is accepted only for a type segment or when a property definition exists.
			if (!operand.getThisOrNextRelevantSegment().isTypeSegment() && pd==null){
				return false;
			}
		}else if (getType()!=element.getType()){
			IElement newEl=null;
			// needs to have property
			PropertyDefinition pd = getPd();
			if (pd!=null){
				try {
					newEl = (IElement)pd.adaptValue(element);
				} catch (EvaluationException e) {}
			}else{
				// type segment simulated
				TypeDefinition td = getType();
				if (td!=null){
					newEl = (IElement)td.adaptValue(element);
				}
			}
			if (newEl==null || getType()!=newEl.getType()){
				return false;
			}
			element=newEl;
		}
		// Nested segments are removed, so the stored element is never an EvaluationResultSegment.
		while (element instanceof EvaluationResultSegment){
			element=((EvaluationResultSegment)element).getElement();
		}
		// An equal element already stored is kept as it is.
		if (this.element==null || !this.element.equals(element)){
			this.element=element;
		}
		return true;
	}

	
	/* 
	 * returns the closest property definition by getting the last relevant segment and returning it property (if any). Types cannot have
	 * property definitions.
	 */
	public PropertyDefinition getPd(){
		return operand.getThisOrNextRelevantSegment().getSegmentPropDef();
	}
	
	@Override
	public TypeDefinition getType() {
		return operand.getThisOrNextRelevantSegment().getSegmentType();
	}

	public EvaluationResultSegment getChildSegment(EvaluationResultSegment test) {
		if (test==null){
			return null;
		}else if (this.parent==test){
			return this;
		}else if (parent!=null){
			return parent.getChildSegment(test);
		}
		return null;
	}

	public boolean isContained(IElement test, EvaluationResultSegment base) {
		// A line base matches only if it is not the test object itself. The walk stops before
		// base, so base is never checked.
		if (test!=this && isLineBase() && test.equals(getElement())){
			return true;
		}
		if (parent!=null && !parent.equals(base)){
			return parent.isContained(test,base);
		}
		return false;
	}

	public List<TypedElement> getParentCascade() {
		List<TypedElement> segments = new ArrayList<TypedElement>();
		EvaluationResultSegment pEl = this;
		do{
			// The list starts with this segment, and an entry is null where a segment holds no
			// TypedElement.
			segments.add(pEl.getTypedElement());
			pEl=pEl.getParent();
		}while(pEl!=null);
		return segments;
	}

	@Override
	public String toString() {
		return ((element!=null)?element.toString():"empty") + ": " + getStringRepresentation();
	}

	public String getStringRepresentation() {
		// A negative segment is marked "!" when boolean and "-" otherwise.
		return ((parent!=null)?parent.getStringRepresentation()+" <- ":"")+"{"+operand.toString()+":"+((negative)?(operand.isBooleanType())?"!":"-":"")+((element!=null)?element.toString():"empty")+"}";
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof EvaluationResultSegment){
			EvaluationResultSegment ow = (EvaluationResultSegment)o;
			if (element!=null){
				// With an element, equality needs equal elements and parent chains that are equal
				// all the way up. Without an element, only the operands are compared.
				if (element.equals(ow.element) && ((ow.parent==null)?parent==null: ow.parent.equals(parent))){
					return true;
				}
			}else{
				return operand.equals(ow.operand);
			}
		}else if (o instanceof IPrimitiveElement){
			return ((IPrimitiveElement)o).getValue().equals(element.getValue());
		}else if (o instanceof TypedElement){
			return o.equals(getTypedElement());
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Segments without an element all hash to 0; segments with equal elements hash the same
		// whatever their parents, which agrees with equals.
		return (element==null)?0:element.hashCode();
	}

	@Override
	public int compareTo(IElement o) {
		if (o instanceof EvaluationResultSegment){
			// A segment argument is reduced to its element, so wrapped and plain elements compare
			// alike.
			o=((EvaluationResultSegment)o).getElement();
		}
		return element.compareTo(o);
	}
}
