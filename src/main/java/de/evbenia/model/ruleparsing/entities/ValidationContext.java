/*
 * Holds the scope in which rules and variables are validated. Contexts form a chain through
 * parent, and the root is the global context. Each context keeps its own variables and its line
 * rules, each mapped to an edit flag. Some queries merge results up the chain, while others look
 * only at the local context. Managers come from the shared Environment by name. Rule initializers
 * and rule managers are registered weakly and then notified in bulk by activateRules and
 * updatePaths.
 */
package de.evbenia.model.ruleparsing.entities;

import de.evbenia.core.utils.ListSortedMap;
import de.evbenia.environment.Environment;
import de.evbenia.model.elements.process.ModelKernelManager;
import de.evbenia.model.elements.process.TypeManager;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.variables.VariableDefinition;
import de.evbenia.model.filters.process.ParametricFiltersManager;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.IRuleInitializer;
import de.evbenia.model.metamodel.process.MetaModelManager;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;
import de.evbenia.model.ruleparsing.process.NavRuleManager;
import de.evbenia.model.ruleparsing.process.Parser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class ValidationContext {
	

	public final Environment env; 
	public final ValidationContext parent; 
	public VariableDefinition initializingVariable; 
	public final List<VariableDefinition> variables = new ArrayList<VariableDefinition>(); 
	/**
	 * Maps each line rule to whether it may be edited. A rule that has no entry counts as not
	 * editable.
	 */
	public final ListSortedMap<ParsedRule, Boolean> lineRules = new ListSortedMap<ParsedRule, Boolean>(); 
	public TypeDefinition baseTd; 
	public final Map<TypeDefinition, TypeDefinition> groupings = new HashMap<TypeDefinition, TypeDefinition>(); 
	
	public ValidationContext(Environment env){
		this.env = env; 
		this.parent = null; 
	}
	
	/**
	 * A child shares its parent's environment.
	 */
	public ValidationContext(ValidationContext parent) {
		this.env = parent.env; 
		this.parent = parent; 
	}
	
	
	public MetaModelManager getMmm(){
		return (MetaModelManager) env.getComponent("MetaModelManager"); 
	}
	
	
	public ModelKernelManager getModelKernelManager(){
		return (ModelKernelManager) env.getComponent("KernelManager"); 
	}
	
	
	public TypeManager getTypeManager(TypeDefinition td){
		return getModelKernelManager().getTypeManager(td); 
	}
	
	
	public ParametricFiltersManager getPFilterMgr(){
		return (ParametricFiltersManager) env.getComponent("ParametricFiltersManager");  
	}
	
	
	public void clear(){
		variables.clear(); 
	}
	
	
	public ValidationContext getGlobalContext(){
		// Walks up the parent links and returns the root, which is the one context whose parent is
		// null.
		return parent == null ? this : parent.getGlobalContext(); 
	}
	
	
	/**
	 * Returns this context's variables first, then those of each ancestor in turn. A name defined
	 * at several levels therefore appears more than once, nearest level first.
	 */
	public List<VariableDefinition> getAllVariables(){
		List<VariableDefinition> vars = new ArrayList<VariableDefinition>(); 
		vars.addAll(variables);
		if(parent != null)
			vars.addAll(parent.getAllVariables());
		return vars; 
	}
	

	/**
	 * Compares td by identity and looks only at this context, not at its parents.
	 */
	public List<VariableDefinition> getVariables(TypeDefinition td) {
		List<VariableDefinition> vars = new ArrayList<VariableDefinition>(); 
		for(VariableDefinition var : variables)
			if(var.td == td)
				vars.add(var); 
		
		return vars; 
	}
	
	
	public void addVariable(VariableDefinition var) {
		// Uses equals to reject a variable that is already present.
		if(!variables.contains(var))
			variables.add(var); 
	}
	

	public void removeVariable(VariableDefinition var) {
		variables.remove(var);  	
	}
	
	
	// Variables may depend on each other: keep re-parsing the erroneous ones
	// until all parse cleanly or a pass makes no progress.
	public void parseAllVariables() {
		// The loop ends once a pass removes nothing. For example, with 3 variables, a pass that
		// clears 2 leaves count 3 against size 1, so the loop runs again. If the next pass clears
		// none, count 1 equals size 1 and the loop stops.
		int count = -1; 
		List<VariableDefinition> temp = new ArrayList<VariableDefinition>(); 
		temp.addAll(variables); 
		do {
			count = temp.size(); 
			for(Iterator<VariableDefinition> it=temp.iterator(); it.hasNext();) {
				VariableDefinition var = it.next(); 
				initializeVariable(var); 
				if(!(var.getRule().hasErrors()))
					it.remove(); 
			}
			// The order is reversed so that the next pass tries the remaining variables from the
			// other end.
			Collections.reverse(temp); 
			
		} while(!(temp.isEmpty() || count == temp.size()));
		
	}
	
	
	public void initializeVariable(VariableDefinition var) {
		TypeDefinition td = getMmm().getUserType(var.type); 
		// var.td must be set before parsing, because the Parser is built with it.
		var.td = td; 
		// Marks the variable under construction while its path is parsed, since the Parser
		// receives this context. The mark is cleared once the rule is set.
		initializingVariable = var; 
		var.setRule(new Parser(this, var.td).parseAndTest(var.path));
		initializingVariable = null; 
	}

	
	public ListSortedMap<ParsedRule, Boolean> getLineRules() {
		return lineRules;
	}
	
	public boolean isEditEnabled(ParsedRule rule) {
		Boolean editable = lineRules.get(rule); 
		return editable != null ? editable.booleanValue() : false; 
	}
	

	/**
	 * Collects the non-null resulting types of this context's line rules and of every ancestor's
	 * line rules.
	 */
	public Set<TypeDefinition> getAllAffectedTypes() {
		Set<TypeDefinition> types = new HashSet<TypeDefinition>(); 
		if(lineRules != null)
			for(ParsedRule rule : lineRules.keySet()) {
				TypeDefinition td = rule.getResultingType(); 
				if(td != null)
					types.add(td); 
			}
		
		if(parent != null)
			types.addAll(parent.getAllAffectedTypes()); 
		
		
		return types;
	}

	
	/**
	 * Looks only at this context's rules. A rule matches when its path continues past the first
	 * segment, its base type is td, and its resulting property is typed by that same td.
	 */
	public boolean hasCascadingRule(TypeDefinition td) {
		if(lineRules != null)
			for(ParsedRule rule : lineRules.keyList()) {
				IOperand path = rule.getCorrectPath(); 
				if(path == null)
					continue; 
				
				TypeDefinition base = path.getBaseType(); 
				PropertyDefinition pd = path.getResultingPropDef(); 
				if(path.getNextSegment() != null && base == td && pd != null && base == pd.getType())
					return true; 
			}
		else
			return false; 
		
		return false; 
	}

	/**
	 * Compares resulting types by identity. The result is empty when no rule matches.
	 */
	public Set<ParsedRule> getLineRulesForType(TypeDefinition td) {
		Set<ParsedRule> rules = new HashSet<ParsedRule>(); 
		if(lineRules != null)
			for(ParsedRule rule : lineRules.keySet()) {
				TypeDefinition tdx = rule.getResultingType(); 
				if(tdx == td)
					rules.add(rule); 
			}
		else
			return rules; 
		
		return rules; 
	}

	
	/**
	 * The map serves as a weak set: values are always null, and an entry disappears once its key
	 * is no longer strongly reachable elsewhere.
	 */
	private WeakHashMap<IRuleInitializer, Object> ruleInitializers = new WeakHashMap<IRuleInitializer, Object>(); 

	public void registerRuleInitializer(IRuleInitializer mgr) {
		ruleInitializers.put(mgr, null); 
	}
	
	private WeakHashMap<NavRuleManager, Object> ruleListeners = new WeakHashMap<NavRuleManager, Object>(); 
	
	/**
	 * Registration climbs the parent chain, so every ancestor, including the global context, also
	 * notifies this manager.
	 */
	public void registerRuleMgr(NavRuleManager mgr) {
		ruleListeners.put(mgr, null); 
		if(parent != null)
			parent.registerRuleMgr(mgr); 
	}
	
	// The registries may change while being iterated; retry each pass until it completes.
	public void activateRules() {
		// All rule initializers run before any rule manager is activated. After a
		// ConcurrentModificationException the whole pass restarts, which calls again those already
		// handled.
		boolean done = false; 
		while(!done) {
			try {
				for(IRuleInitializer mgr : ruleInitializers.keySet()) {
					mgr.initializeRuleManagers();
				}
				done = true; 
			}
			catch(ConcurrentModificationException e){
				continue; 
			}
		}
		
		done = false; 
		while(!done) {
			try {
				for(NavRuleManager mgr : ruleListeners.keySet())
					mgr.activateRule();
				done = true; 
			}
			catch(ConcurrentModificationException e){
				continue; 
			}
		}
	}

	
	public void updatePaths() {
		// Like activateRules, a concurrent change restarts the pass from the beginning.
		boolean done = false; 
		while(!done) {
			try {
				for(NavRuleManager mgr : ruleListeners.keySet())
					mgr.takeOverActivatedIndentString();
				done = true; 
			}
			catch(ConcurrentModificationException e){
				continue; 
			}
		}
	}
}
