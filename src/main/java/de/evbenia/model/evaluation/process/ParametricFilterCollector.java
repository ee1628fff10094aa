/*
 * Finds the parameter functions anywhere in an operands container's paths and manages the values
 * chosen for their categories, stored in the EvaluationContext's selectedParameterValues map.
 * initialize must supply the context before methods that read it. The function list is collected
 * lazily once and cached; reset collects it anew and reports a change. requestFilterValues warns
 * about filter categories with no values, then raises REQUIRE_PARAMETER_SELECTION with this
 * collector so a listener can record choices through valueApplied, and returns the listener's doit
 * flag.
 */
package de.evbenia.model.evaluation.process;

import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.Logger;
import de.evbenia.core.notification.EventType;
import de.evbenia.core.notification.Notifier;
import de.evbenia.core.utils.ListSortedMap;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.functions.IParameterFunction;
import de.evbenia.model.evaluation.entities.operands.FilterCategory;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.IOperandsContainer;
import de.evbenia.model.evaluation.entities.operands.IParameterCategory;
import de.evbenia.model.evaluation.entities.operands.IParameterValue;
import de.evbenia.model.evaluation.entities.operands.MultiOperand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ParametricFilterCollector {

	/**
	 * Event data is {@link ParametricFilterCollector}.
	 */
	public static final EventType REQUIRE_PARAMETER_SELECTION	= new EventType();

	private final IOperandsContainer	operands;
	private EvaluationContext			ctx;
	/**
	 * Null until first collected; hasParameterFunctions reports false while null.
	 */
	private List<IParameterFunction>	functions;

	public ParametricFilterCollector(final IOperandsContainer operands) {
		this.operands = operands;
	}

	public void initialize(EvaluationContext ctx) {
		this.ctx = ctx;
	}

	public ListSortedMap<IParameterCategory, List<? extends IParameterValue>> getParameterValueMap(boolean reset) {
		ListSortedMap<IParameterCategory, List<? extends IParameterValue>> map =
								new ListSortedMap<IParameterCategory, List<? extends IParameterValue>>();
		getFunctions();
		if (! functions.isEmpty() ) {
			// A reset clears the context's variable values before values are gathered again.
			if ( reset ) {
				ctx.clearVariableValues();
			}
			for (IParameterFunction function : functions) {
				IParameterCategory cat = function.getCategory();
				// One entry per distinct non-null category; the first function with that category
				// supplies the values.
				if ( cat != null && ! map.containsKey(cat) ) {
					map.put(cat, function.getParameterValues(ctx));
				}
			}
			return map;
		}
		return map;
	}

	private void getFunctions() {
		if ( functions == null ) {
			functions = collectParametricFunctions(operands.getPaths());
		}
	}

	/**
	 * True when each function's category already has a selection or offers no values. With
	 * updateInputFields, a category with values but no selection fails only if hasParameterValues
	 * is true; otherwise an empty string is applied and the loop goes on.
	 */
	public boolean isEverythingSelected(boolean updateInputFields) {
		ListSortedMap<IParameterCategory, List<? extends IParameterValue>> map = getParameterValueMap(false);
		for (Iterator<IParameterFunction> ff = functions.iterator(); ff.hasNext();) {
			IParameterFunction function = ff.next();
			IParameterCategory category = function.getCategory();
			if ( ctx.selectedParameterValues != null && ctx.selectedParameterValues.containsKey(category) ) {
				continue;
			}
			
			if ( map.get(category) != null && ! map.get(category).isEmpty() ) {
				if ( updateInputFields ) {
					if ( category.hasParameterValues() ) {
						return false;
					}
					valueApplied(category, "");
				} else {
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * True only when a previous list existed and the new one differs in order or by equals; the
	 * first call returns false.
	 */
	public boolean reset() {
		List<IParameterFunction> oldFunctions = functions;
		functions = null;
		getFunctions();
		if ( oldFunctions != null && functions != null
			&& ! Arrays.equals(oldFunctions.toArray(), functions.toArray()) ) {
			return true;
		}
		return false;
	}
	
	public boolean hasParameterFunctions() {
		if ( functions == null || functions.isEmpty() ) {
			return false;
		}
		return true;
	}

	public void valueApplied(IParameterCategory category, Object value) {
		// Empty strings are ignored and null removes the category's selection.
		if ( value instanceof String && value.toString().isEmpty() ) {
			return;
		}
		
		if ( ctx.selectedParameterValues == null ) {
			ctx.selectedParameterValues = new ListSortedMap<IParameterCategory, IParameterValue>();
		}

		if ( value == null ) {
			ctx.selectedParameterValues.remove(category);
		} else {
			// Non-IParameterValue values are wrapped so the name is the value cast to String; any
			// other type throws ClassCastException when getName runs.
			ctx.selectedParameterValues.put(category, value instanceof IParameterValue ? (IParameterValue)value : new IParameterValue() {
					@Override
					public String getName() {
						return (String)value;
					}
				});
		}
	}

	/**
	 * Depth-first: a path that is a parameter function is added, a MultiOperand's operands are
	 * searched, and every non-null path's filter condition and next segment are searched too.
	 * Functions reached twice are added twice.
	 */
	private List<IParameterFunction> collectParametricFunctions(List<? extends IOperand> paths) {
		List<IParameterFunction> functions = new ArrayList<IParameterFunction>();
		for (IOperand path : paths) {
			if (path instanceof IParameterFunction) {
				functions.add((IParameterFunction) path);
			} else if (path instanceof MultiOperand) {
				functions.addAll(collectParametricFunctions(((MultiOperand) path).operands));
			}
			if (path != null) {
				List<IOperand> subPaths = new ArrayList<IOperand>();
				try {
					subPaths.add(path.getFilter().condition);
				} catch (NullPointerException e) {} // Ignore
				subPaths.add(path.getNextSegment());
				functions.addAll(collectParametricFunctions(subPaths));
			}
		}
		return functions;
	}

	public String getParametricCategoryString() {
		// Null when nothing is selected; otherwise selected names in key-list order joined by ",
		// ", skipping null values.
		if ( ctx.selectedParameterValues == null || ctx.selectedParameterValues.isEmpty() ) {
			return null;
		}
		List<String> names = new ArrayList<String>();
		for (IParameterCategory key : ctx.selectedParameterValues.keyList()) {
			IParameterValue value = ctx.selectedParameterValues.get(key);
			if ( value != null ) {
				names.add(value.getName());
			}
		}
		return StringUtil.join(names, ", ");
	}

	public boolean requestFilterValues() {
		List<String> emptyNames = new ArrayList<String>();
		Set<IParameterCategory> categories = new HashSet<IParameterCategory>();
		getFunctions();
		for (IParameterFunction function : functions) {
			categories.add(function.getCategory());
		}
		for (IParameterCategory category : categories) {
			// Only FilterCategory instances without values are reported, each as a "- name" line.
			if ( category instanceof FilterCategory && ! category.hasParameterValues() ) {
				emptyNames.add(category.getName());
			}
		}
		if ( ! emptyNames.isEmpty() ) {
			StringBuilder sb = new StringBuilder();
			for (String name : emptyNames) {
				sb.append("- ").append(name).append("\n");
			}
			Logger.showMessage(new I18NMessage(EvaluationMessage.NoFiltersDefined, sb.toString()));
		} else if ( categories.isEmpty() ) {
			return true;
		}
		return Notifier.notify(REQUIRE_PARAMETER_SELECTION, this).doit;
	}

	public IParameterValue getSelectedValue(IParameterCategory category) {
		// Null when no map exists yet or the category has no selection.
		return ctx.selectedParameterValues != null ? ctx.selectedParameterValues.get(category) : null;
	}

}
