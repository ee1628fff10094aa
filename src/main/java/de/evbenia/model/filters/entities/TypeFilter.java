package de.evbenia.model.filters.entities;

import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.parser.ParsedRule;

import java.util.ArrayList;
import java.util.List;

/**
 * Intended type for the filter (path). However, note not(!) every path evaluates 
 * to this type. Instances can be initialized via transient property.
 */
public class TypeFilter {
	
	/**
	 * Allowed values for cascadeType. equalsContent compares them directly.
	 */
	public static final int NO_CASCADE       = 0;
	public static final int SHOW_INTERMEDIATES = 1;
	public static final int AS_LIST = 2;
	public static final int FULL_PATH = 3;
	
	public String type = "";
	public String path = "";
	public List<SimpleFilterCondition> conditions = new ArrayList<>();
	public int cascadeType;
	
	// runtime only
	
	public transient ParsedRule rule;
	public transient TypeDefinition td;
	
	/**
	 * @return Valid rule from this filter. Null if none. Note that there is
	 *   no clever way to detect invalid rules syntactically, so even if 
	 *   this function returns non-null, user-invalid situations can occur. 
	 *   
	 */
	public IOperand getCondition() {
		return rule != null ? rule.getCorrectPath() : null;
	}

	public void setTd(final TypeDefinition td) {
		this.td = td;
		// A null td leaves the stored type name unchanged.
		if (td != null) type = td.getName();
	}
	
	/**
	 * Restore transient {@link TypeDefinition}, string value of 'path' and 
	 * update if necessary.
	 * @return True if string value has been updated. This implies sync is necessary.
	 */
	public boolean updateRules() {
		boolean needSave = false;
		// The persisted type name no longer matches the TypeDefinition, for example after a
		// rename. It is refreshed and a save is flagged.
		if (td != null && !type.equals(td.getName())){
			setTd(td);
			needSave = true;
		}
		// The path string differs from the parsed rule. With simple conditions present it is
		// cleared; otherwise it is rebuilt from the corrected path, or set to empty if there is
		// none.
		if (rule != null && rule.path != null && !path.equals(rule.path.toString())) {
			if (!conditions.isEmpty())
				path = "";
			else {
				IOperand rule1 = rule.getCorrectPath();
				path = rule1 != null ? rule1.toString() : "";
			}
			needSave = true;
		}
		
		return needSave;
	}

	/**
	 * Returns the first condition with this hlId, or null if none matches.
	 */
	public SimpleFilterCondition getCondition(final int hlId) {
		for (SimpleFilterCondition cond : conditions) {
			if (cond.hlId == hlId)
				return cond;
		}
		return null;
	}
}
