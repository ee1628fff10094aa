/*
 * Resolves one path step to a variable, a user type or a property of the preceding type, and
 * evaluates it by turning input elements into EvaluationResultSegments. initializeType chooses the
 * kind: a matching variable wins, otherwise a property of baseTd, otherwise a user type found by
 * name. The fields pd, var and treatAsPropertySegment that it sets decide isTypeSegment, the type
 * getters and the evaluation branch. evaluateSegment collects variable values, instances of a type
 * or property values, may give new result segments their own line context, and then applies the
 * filter. Variable values are cached per evaluation context.
 */
package de.evbenia.model.evaluation.entities.operands;

import de.evbenia.core.logging.Logger;
import de.evbenia.core.utils.InvalidArgumentException;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.PropertyHandler;
import de.evbenia.model.elements.process.TypeManager;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.filters.SegmentFilter;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.BooleanTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.DateTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.INumericTypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

/**
 * Leaf in the evaluation tree, actually links model instances
 * together to query the requested information.
 *
 *
 */
public class NavigationSegment extends AbstractOperand {

	/**
	 * Never null: a null parsed token becomes the empty string, which initializeType never matches
	 * against a variable.
	 */
	final public String name;

	/**
	 * The selected property; stays null for type and variable steps and for a property step whose
	 * name the preceding type lacks.
	 */
	public PropertyDefinition pd;
	/**
	 * Set when the name matches a variable of the validation context; it then takes precedence
	 * over type and property lookup.
	 */
	public VariableDefinition var;
	/**
	 * Acts once: evaluateSegment clears it after its first run.
	 */
	public boolean needToCreateLineContext;
	/**
	 * Marks a property step even when pd is null, e.g. an empty-named step after a base type,
	 * which isValidSegment then accepts only with a filter.
	 */
	public boolean treatAsPropertySegment;

	/**
	 * Initialization using parsed token
	 *
	 * @param name may be null
	 */
	public NavigationSegment(String name){
		this.name = (name!=null) ? name : "";
		// Type not initialized finally, needs context
	}

	public NavigationSegment(TypeDefinition td){
		name = td.getName();
		segmentType = td;
		baseTd = td;
	}

	/**
	 * Built directly from a definition: baseTd is the owning type and segmentType the property's
	 * type.
	 */
	public NavigationSegment(PropertyDefinition pd){
		this.name = pd.getName();
		this.pd = pd;
		this.baseTd = pd.getOwner();
		segmentType = pd.getType();
		treatAsPropertySegment = true;
	}

	@Override
	public String getName() {
		// Type steps report the type name, variable steps the variable name, property steps the
		// property name, each falling back to the parsed name while unresolved.
		return isTypeSegment() ? baseTd==null ? name : baseTd.getName() :
			var!=null ? var.name : ((pd == null) ? name : pd.getName());
	}

	@Override
	public TypeDefinition initializeType(ValidationContext ctx)
			throws ValidationFailedException {
		TypeDefinition newType = null;

		/*
		 * Firstly check for variables to match this segment (override
		 * user type and property)
		 */
		if(ctx!=null){
			for(VariableDefinition varDef : ctx.getAllVariables()){
				/*
				 * An empty segment name never matches a variable.
				 */
				if(!"".equals(name) && varDef.name.equals(name)){
					var = varDef;
					IOperand varRule = var.getCorrectPath();
					if(varRule != null){
						newType = varRule.getResultingType();
						treatAsPropertySegment = !varRule.isTypeSegment();
						// When the variable's path yields no resulting type, a base type is
						// derived from what the path reports, checked as boolean, date, numeric
						// and then text; any numeric path maps to the integer type.
						if(newType == null){
							if(varRule.isBooleanType()){
								newType = BaseTypeFactory.getBooleanType();
							} else if(varRule.isDateType()){
								newType = BaseTypeFactory.getDateType();
							} else if(varRule.isNumericType()){
								newType = BaseTypeFactory.getIntegerType();
							} else if(varRule instanceof TextOperand){
								newType = BaseTypeFactory.getStringType();
							}
						}
					} else if(varDef.expectedType != null){
						// A variable without a path needs an expected type and is then handled
						// like a property.
						newType = varDef.expectedType;
						treatAsPropertySegment = true;
					} else {
						// A variable with neither a path nor an expected type fails validation.
						throw new ValidationFailedException(ValidationError.VARIABLE_HAS_PATH_ERROR);
					}
					// Only the first variable with a matching name is used.
					break;
				}
			}
		}

		/*
		 * Check if segment refers to a user meta type. This is
		 * overridden by property selection ("Domain.routeOwner").
		 */
		if(var == null){
			// Without a matching variable the name is looked up as a user type; without a context
			// the existing baseTd is kept.
			if(ctx!=null){
				newType = ctx.getMmm().getUserType(name);
			} else {
				newType = baseTd;
			}
			// The property is looked up on the preceding type, e.g. baseTd Domain and name
			// routeOwner select Domain's routeOwner definition.
			pd = (baseTd != null) ? baseTd.getPropDef(name) : null;
			// A preceding type that differs from the looked-up user type, or that owns a property
			// of this name, makes this a property step whose result is the property's type, or
			// null for an unknown name. An empty name keeps baseTd itself as the result. Otherwise
			// this is a type step and baseTd becomes the user type.
			if(baseTd != null && (baseTd != newType || pd != null)){
				newType = baseTd;
				treatAsPropertySegment = true;
				if(!"".equals(name)){
					newType = (pd != null) ? pd.getType() : null;
				}
			} else {
				baseTd = newType;
				treatAsPropertySegment = false;
			}
		}

		// Reached with null for an unknown type name, for a variable path with no derivable type,
		// or for a property the preceding type lacks.
		if(newType == null){
			throw new ValidationFailedException(ValidationError.NOT_VALID_ELEMENT_NAME);
		}
		return newType;
	}

	@Override
	public boolean isTypeSegment() {
		return (pd == null && var == null && !treatAsPropertySegment);
	}

	@Override
	public TypeDefinition getBaseType() {		
		return ((pd)!=null) ? pd.getOwner() : // Property Segment
			   ((var)!=null) ? var.td : 	  // Variable Segment
						    ((baseTd)!=null) ? baseTd :    // Type or NullType
							((parent)!=null) ? parent.getSegmentType() : // Implicit Association
										   null;
	}

	@Override
	public TypeDefinition getSegmentType() {
		if (var != null)
			return var.getResultingType();
		else
			return  (pd!=null) ? pd.getType() : // Property Segment
													baseTd; // Type or NullType
	}

	@Override
	public PropertyDefinition getSegmentPropDef() {
		 if (var != null)
			return var.getResultingPropDef();
		else
			return (pd!=null) ? pd : null;
	}

	@Override
	public IOperand getThisOrNextRelevantSegment() {
		// Returns this for a resolved property, variable or type step. An unresolved step with
		// both a filter and a successor defers to getNextRegularSegment, and invalid steps give
		// null.
		return (this.isValidSegment()) ?
				((this.pd != null || this.var != null || this.isTypeSegment()) ?
						this
					:
						((this.filter != null && this.nextSegment != null) ?
								this.getNextRegularSegment()
							:
								null
						)
				)
			:
				null;
	}

	@Override
	public boolean isValidSegment() {
		// Variable steps defer to the variable; type steps need a known baseTd; property steps
		// need a resolved property or at least a filter.
		if(var != null){
			return var.isValid();
		} else if(!treatAsPropertySegment){
			return (baseTd != null);
		} else {
			return (pd != null || filter!=null);
		}
	}

	@Override
	public boolean isNotNotEditableSegment() {
		// With a variable, editability comes from the variable's path and is false without one;
		// without a variable only a resolved property makes the step editable.
		if(var != null){
			return var.getCorrectPath() != null && var.getCorrectPath().isEditable();
		} else {
			return this.getSegmentPropDef() != null;
		}
	}

	@Override
	public boolean isNumericSegment(){
		// Variable steps take the answer from the variable's path and are false without one; other
		// steps test the class of the segment type. The boolean and date checks below work the
		// same way.
		if(var != null){
			final IOperand path = var.getCorrectPath();
			return (path != null) ? path.isNumericType() : false;
		} else {
			return (getSegmentType()
					instanceof INumericTypeDefinition);
		}
	}

	@Override
	public boolean isBooleanSegment(){
		if(var != null){
			final IOperand path = var.getCorrectPath();
			return (path!=null) ? path.isBooleanType() : false;
		} else {
			return (getSegmentType()
					instanceof BooleanTypeDefinition);
		}
	}

	@Override
	public boolean isDateSegment(){
		if(var != null){
			final IOperand path = var.getCorrectPath();
			return (path!=null) ? path.isDateType() : false;
		} else {
			return (getSegmentType()
					instanceof DateTypeDefinition);
		}
	}

	/**
	 * @return true if this segment selects properties and could therefore
	 * 			create a result segment for evaluation results.
	 */
	@Override
	public boolean isCreatingResultSegment() {
		// False only for a property step without a resolved property whose variable is absent, has
		// no path, or has a path that creates no result segment.
		if(treatAsPropertySegment && pd == null
				&& (var == null
				|| var.getCorrectPath() == null
				|| !var.getCorrectPath().isCreatingResultSegment())){
			return false;
		}
		return true;
	}

	/**
	 *
	 * @param input individual instances the property steps
	 * 			are based on.
	 * @param ctx the evaluation context
	 * @return the collected and filtered instances and property values
	 * @throws EvaluationException
	 */
	@Override
	public List<IElement> evaluateSegment(
			List<IElement> input, EvaluationContext ctx ) throws EvaluationException {

		final List<IElement> results = (var != null) ?
				collectVariableElements(input, ctx) :
					collectElements(input, ctx);

		/*
		 * Newly collected result segments get their own line context
		 * so that variables can be evaluated per result segment.
		 */
		if(needToCreateLineContext){
			// For a type step with non-empty input, collectElements returns the input list itself,
			// so line contexts are only added when a new list was built.
			if(results != input){
				for(IElement element : results){
					if(element instanceof EvaluationResultSegment){
						final EvaluationResultSegment seg = (EvaluationResultSegment) element;
						seg.lineContext = new EvaluationContext(ctx, ctx.validationCtx, seg);
					}
				}
			}
			// Cleared even when no context was created, so later evaluations skip this step.
			needToCreateLineContext = false;
		}

		return applyFilter(results, ctx);
	}

	private List<IElement> collectVariableElements(List<IElement> elements,
			EvaluationContext pCtx) throws EvaluationException {
		EvaluationContext ctx;
		/*
		 * Following a base segment, the variable needs base elements like a property.
		 */
		if(baseTd != null && (elements == null || elements.isEmpty())){
			return new ArrayList<>();
		}
		/*
		 * Prefer the line contexts of the given result segments
		 * the variable applies to.
		 */
		if(elements != null && !elements.isEmpty()){
			List<IElement> results = new ArrayList<>();
			boolean collectedFromElements = false;
			for(final IElement element : elements){
				if((element instanceof EvaluationResultSegment)){
					ctx = ((EvaluationResultSegment)element).lineContext;
					if(ctx != null && ctx.applicable(var)){
						results.addAll(evaluateVariableValues(ctx, elements));
						collectedFromElements = true;
					}
				}
			}
			if(collectedFromElements){
				return results;
			}
		}

		/*
		 * Otherwise use the nearest context the variable applies to.
		 */
		ctx = pCtx;
		// Walks up the parent contexts to the first one the variable applies to; if there is none,
		// ctx ends null and the result is empty.
		while(ctx != null && !ctx.applicable(var)){
			ctx = ctx.parentCtx;
		}
		return evaluateVariableValues(ctx, elements);
	}

	private List<IElement> evaluateVariableValues(
			EvaluationContext ctx,
			List<IElement> elements
			) throws EvaluationException {
		if(ctx != null){
			// Values already computed for this variable in this context are reused.
			if(ctx.hasVariableValues(var)){
				return ctx.getVariableValues(var);
			}
			
			List<IElement> list = new ArrayList<>();
			// The variable's path is evaluated from the context's own element, or from all given
			// elements when the context has none, and the result is cached on the context.
			if(ctx.element != null){
				list.add(ctx.element);
			} else {
				list.addAll(elements);
			}
			List<IElement> varValues = Evaluator.evaluateElements(
					list, var.getCorrectPath(), ctx);
			ctx.setVariableValues(var, varValues);
			return varValues;
		} else {
			return new ArrayList<>();
		}
	}

	private List<IElement> collectElements(List<IElement> elements, EvaluationContext ctx)
			throws EvaluationException {
		List<IElement> results = new ArrayList<>();
		
		// Drops nulls and elements that are neither result segments nor typed elements from the
		// caller's own list; a ConcurrentModificationException restarts the whole pass.
		while(true){
			try {
				for(Iterator<IElement> it = elements.iterator(); it.hasNext();){
					final IElement element = it.next();
					if(element == null
							|| !(element instanceof EvaluationResultSegment
								|| element instanceof TypedElement)
							){
						it.remove();
					}
				}
				break;
			} catch(final ConcurrentModificationException e) {}
		}

		if(isTypeSegment()){
			// An empty input on a type step stands for all instances of the type held by its
			// TypeManager; each becomes a result segment without a parent.
			if(elements.isEmpty()){
				TypeManager tm = ctx.getTypeManager(baseTd);
				if (tm==null) throw new EvaluationException(EvaluationMessage.RuleProblem);

				for (TypedElement e:tm.getElements()) {
					this.addAndCreateResultSegment(results, null, e);
				}
				return results;
			} else {
				// A non-empty input is narrowed in place to elements whose typed element has
				// baseTd, compared by identity, as its type, and the same list is returned.
				while(true){
					try {
						for(final Iterator<IElement> it =
								elements.iterator(); it.hasNext();){
							final IElement next = it.next();
							final TypedElement e = (next instanceof EvaluationResultSegment) ?
									((EvaluationResultSegment) next).getTypedElement() : (TypedElement) next;
							if(!(e != null && e.getType() == baseTd)){
								it.remove();
							}
						}
						return elements;
					} catch(final ConcurrentModificationException e) {}
				}
			}
		} else {
			// Collects the property values of every element; after a concurrent modification the
			// partial results are discarded and the pass restarts.
			while(true){
				try {
					for(final Iterator<IElement> it = elements.iterator();
							it.hasNext();){
						this.collectPropertyValues(results, it.next());
					}
					break;
				} catch(final ConcurrentModificationException e) {
					results.clear();
				}
			}
		}
		return results;
	}

	private void collectPropertyValues(List<IElement> results, IElement element)
			throws EvaluationException {

		TypedElement element2 = null;
		// A bare typed element is wrapped in a new result segment so it can act as parent of the
		// collected values.
		if(element instanceof EvaluationResultSegment){
			element2 = ((EvaluationResultSegment)element).getTypedElement();
		} else if(element instanceof TypedElement){
			element2 = (TypedElement)element;
			element = new EvaluationResultSegment(element2);
		}

		// An element of any other kind raises a rule problem.
		if(element instanceof EvaluationResultSegment){}else{throw new EvaluationException(EvaluationMessage.RuleProblem);}

		try {
			// Without a property, the element, which is already a result segment, is passed on
			// unchanged. A to-many property yields one segment per related element, and a
			// single-valued property one segment around its field entry.
			if(pd == null){
				this.addAndCreateResultSegment(
						results, (EvaluationResultSegment)element, element);
			} else if(pd.isToMany()){
				for(TypedElement member : PropertyHandler.getRelatedAsList(element2, pd)){
					this.addAndCreateResultSegment(
							results, (EvaluationResultSegment)element, member);
				}
			} else {
				IFieldEntry entry = PropertyHandler.getFieldEntry(element2, pd);
				addAndCreateResultSegment(
						results, (EvaluationResultSegment)element, entry);
			}
		} catch (final InvalidArgumentException e){
			// Lookup failures are rethrown with this segment attached.
			throw new EvaluationException(this, EvaluationMessage.RuleProblem, e);
		}
	}

	private void addAndCreateResultSegment(
			List<IElement> results, EvaluationResultSegment parent, Object entry){
		// Existing result segments are reused as they are; other elements are wrapped with this
		// segment and the parent; null entries are skipped and other objects only logged.
		if(entry instanceof EvaluationResultSegment){
			results.add((EvaluationResultSegment)entry);
		} else if(entry instanceof IElement){
			results.add(new EvaluationResultSegment(parent, this, (IElement)entry));
		} else if(entry != null) {
			Logger.logInternalError(this,
					"Cannot create EvaluationResultSegment for " + entry, null, new Object[0]);
		}
	}

	/**
	 * Compares the kind of segment (type, variable or property),
	 * the filter, the following segments and the unary operator.
	 * Variables are compared by name and path.
	 *
	 * @param o
	 */
	@Override
	public boolean equalsThis(IOperand o) {

		if(!(o instanceof NavigationSegment)){
			return false;
		}
		boolean result = false;
		// An unresolved property step leaves result false, and the later checks can only keep it
		// false, so such a step never matches here.
		if (this.isTypeSegment()) {
			result = ((NavigationSegment)o).isTypeSegment() && this.baseTd == ((NavigationSegment)o).baseTd;
		} else if (this.var != null) {
			result = ((NavigationSegment)o).var != null 
					&& this.var.name.equals(((NavigationSegment)o).var.name)
					&& this.var.path.equals(((NavigationSegment)o).var.path);
		} else if (this.pd != null){
			result = ((NavigationSegment)o).pd != null && this.pd == ((NavigationSegment)o).pd;
		}
		
		// Filters must be either both absent or both present and equal.
		if(this.filter != null || ((NavigationSegment)o).filter != null){
			SegmentFilter f1 = this.filter;
			SegmentFilter f2 = ((NavigationSegment)o).filter;
			if(f1 == null && f2 != null || f1 != null && f2 == null) {
				result = false;
			} else if(f1 != null) {
				// Recursive equality call
				result = result && f1.equals(f2);
			}
		}
		// Successors are compared only when this segment has one; a null successor here skips that
		// check.
		if(this.nextSegment != null) {
			result = result && this.nextSegment.equals(((NavigationSegment)o).nextSegment);
		}
		// A differing unary fails the comparison whatever the rest gives.
		if(!equalsUnary(o)) {
			return false;
		}
		return result;
	}

	/**
	 * Used to determine list of segments with common beginning, therefore
	 * filters do not apply to equals.
	 */
	@Override
	public boolean equalsSegment(IOperand o){

		if(!(o instanceof NavigationSegment)){
			return false;
		}
		// Unlike equalsThis, filters, successors, unaries and variable paths are ignored here;
		// unresolved property steps match nothing.
		if(this.isTypeSegment()){
			return ((NavigationSegment)o).isTypeSegment()
					&& this.baseTd == ((NavigationSegment)o).baseTd;
		} else if (this.var != null){
			return ((NavigationSegment)o).var != null && this.var.name.equals(((NavigationSegment)o).var.name);
		} else if (this.pd != null){
			return ((NavigationSegment)o).pd != null && this.pd == ((NavigationSegment)o).pd;
		} else {
			return false;
		}
	}

	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof NavigationSegment)) {
			return false;
		}
		// Requires both the inherited equality and a matching segment kind.
		if(super.equals(obj) && equalsSegment((NavigationSegment)obj)) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Hashes by getName, whose result changes once initializeType resolves the segment, so the
		// hash can differ before and after initialization.
		return getName().hashCode();
	}

}
