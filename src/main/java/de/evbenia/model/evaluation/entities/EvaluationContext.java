package de.evbenia.model.evaluation.entities;

import de.evbenia.core.constants.RGB;
import de.evbenia.core.utils.ListSortedMap;
import de.evbenia.core.utils.MapOfLists;
import de.evbenia.environment.Environment;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.elements.process.TypeManager;
import de.evbenia.model.evaluation.entities.operands.IParameterCategory;
import de.evbenia.model.evaluation.entities.operands.IParameterValue;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.evaluation.process.ElementEditingManager;
import de.evbenia.model.filters.process.ParametricFiltersManager;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ruleparsing.entities.ValidationContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One node in a tree of contexts. Selected parameters and the calculatingLinesBelow flag are
 * looked up through parentCtx up to the root.
 */
public class EvaluationContext {
	// context data
	public final ValidationContext validationCtx;
	public final EvaluationContext parentCtx;
	// all line contexts (if element is a line base these contain the calculated line content ordered by index)
	public List<EvaluationContext> childContexts;
	// iff line context then this is the base element of the line (with childContexts the base of the respective line)
	public EvaluationResultSegment element;
	// context results (depending on each case can be deactivated with the calculatingLinesBelow flag):
	// if members and no line context then the members with the values (sorted unique because of merge). or the column and relation
	// elements
	public MapOfLists<IElement, IElement> members;
	// if this element is marked either filtered, fixed, permanently captured or any other way.
	public RGB bgcolor, lineBgColor, fgcolor, lineFgColor;
	// signals that this sub-tree contains line bases (some caching capacities can be used)
	public boolean calculatingLinesBelow;
	// signals that all has children flags have been asked (no adhoc on same element)
	public boolean handleHasChildren;
	
	// used for intermediate results of has children
	public Map<TypedElement, Boolean> hasChildrenMap;
	// the value map for the variables (depends on type of variable and type of element, see variables)
	private final MapOfLists<VariableDefinition, IElement> variableValues = new MapOfLists<VariableDefinition, IElement>();
	// the sorted list of selected parameters for the target of this context
	public ListSortedMap<IParameterCategory, IParameterValue> selectedParameterValues;
	
	public EvaluationContext(EvaluationContext parentCtx, ValidationContext validationCtx){
		this.parentCtx=parentCtx;
		this.validationCtx=validationCtx;
	}
	
	/* constructor for root */
	public EvaluationContext (Environment env){
		this.parentCtx=null;
		this.validationCtx=new ValidationContext(env);
	}
	
	public EvaluationContext(EvaluationContext parentCtx, ValidationContext validationCtx, EvaluationResultSegment seg){
		this.parentCtx=parentCtx;
		this.validationCtx=validationCtx;
		this.element=seg;
	}
	
	// some direct getter
	public MetaModelManager getMmm(){
		return validationCtx.getMmm();
	}
	
	public TypeManager getTypeManager(TypeDefinition td){
		return validationCtx.getTypeManager(td);
	}
	
	public ParametricFiltersManager getFiltersManager(){
		return validationCtx.getPFilterMgr();
	}
	
	public ElementEditingManager getEditor(){
		// The editor component is looked up again on every call.
		return (ElementEditingManager)validationCtx.env.getComponent("ElementEditor");
	}
	
	public List<VariableDefinition> getAllVariables(){
		return validationCtx.getAllVariables();
	}

	/* clear the local context*/
	public void clear(){
		// This also clears the validation context, which may be given to other contexts through
		// the constructors.
		validationCtx.clear();
		variableValues.clear();
	}
	
	public void clearVariableValues(){
		variableValues.clear();
	}
	
	/* clears the values of the given variables (must be called if there is possible change of the values beneath e.g doublers on base)*/
	public void clearVariableValues(Set<?> vars){
		// The raw cast lets keys of any type be removed; keys that have no entry change nothing.
		for (Object var:vars){
			((MapOfLists)variableValues).remove(var);
		}
	}
	
	/* returns true if a call to getVariableValues will ensure that all values represent the current state.*/
	public boolean hasVariableValues(VariableDefinition var){
		return variableValues.containsKey(var);
	}
	
	/* tests whether the variable is applicable to the element of this context */
	public boolean applicable(VariableDefinition var){
		// Without an element, only validationCtx.variables is checked. With an element, all
		// variables are checked, and the variable's type must be the same as the element's type.
		if ((element==null ? validationCtx.variables : validationCtx.getAllVariables()).contains(var) && (element==null || var.td==element.getType())){
			return true;
		}
		return false;
	}
	
	/* returns the values for a given variable which depends on the element of this context (e.g. if a rule have more than one element duplicators,
	 * the variable occurs in all of them. Thus we maintain the current list of representative elements for each variable). If no variable or no
	 * value for this variable exists, an empty list is returned.*/
	public List<IElement> getVariableValues(VariableDefinition var){
		if (variableValues.containsKey(var)){
			return variableValues.getElements(var);
		}
		return Collections.emptyList();
	}
	
	/*
	 * set the values for a variable for this context, replacing the previous ones. Nothing is set if the context has an element
	 * to which the variable does not apply.
	 */
	public void setVariableValues(VariableDefinition def, List<? extends IElement> elements){
		// With an element, def must be in validationCtx.variables and have the element's type;
		// otherwise the call is ignored.
		if (element==null || (def.td==element.getType() && validationCtx.variables.contains(def))){
			// The entry is created if missing, so after this call hasVariableValues is true, even
			// for null or empty elements.
			List<IElement> list = variableValues.getList(def);
			list.clear();
			if (elements!=null){
				list.addAll(elements);
			}
		}
	}
	
	/*
	 * returns the selected value for the category. If this context has selected values, the value from these is returned. Otherwise the
	 * parent contexts are questioned (recursively) until either one has selected values or the top is reached. Then null is returned.
	 */
	public IParameterValue getSelectedValue(IParameterCategory category){
		// The first context with selectedParameterValues ends the search; a category missing there
		// gives null, and the parents are not asked.
		if (selectedParameterValues!=null){
			return selectedParameterValues.get(category);
		}else if (parentCtx!=null){
			return parentCtx.getSelectedValue(category);
		}
		return null;
	}
	
	/* appends a child context (e.g. a line) */
	public void addChildLineContext(EvaluationContext ctx){
		if (childContexts==null){
			// The list is created on the first add; until then childContexts stays null.
			childContexts = new ArrayList<EvaluationContext>();
		}
		childContexts.add(ctx);
	}
	
	/* removes all child contexts from this context. */
	public void clearChildContexts(){
		if (childContexts!=null){
			childContexts.clear();
		}
	}
	
	/* returns true if this context or any parent context is calculating lines below. */
	public boolean isCalculatingLinesBelow(){
		// Walks up the parent chain, so a flag set on any ancestor counts.
		return (calculatingLinesBelow  || (parentCtx!=null && parentCtx.isCalculatingLinesBelow()))?true:false;
	}
   
}
