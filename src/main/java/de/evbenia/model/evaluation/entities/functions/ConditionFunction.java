/*
 * Boolean rule function whose condition is not written in the rule but taken at evaluation time
 * from the filter group the context has selected for a category. During parsing, adaptOperand
 * turns the single navigation operand into that FilterCategory, checkOperandType insists on
 * exactly that operand, and initializeType confirms that filter groups exist for it. At evaluation
 * the selected group supplies a condition for the base type, which is then applied to each
 * element.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.elements.entities.BooleanElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.FilterCategory;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.IParameterCategory;
import de.evbenia.model.evaluation.entities.operands.IParameterValue;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.filters.entities.NamedFilterGroup;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.List;

/**
 * Parametric Boolean function for condition-based selection of activity sets. The
 * condition is taken from the filter group selected for the given category.
 */
public class ConditionFunction extends AbstractBooleanFunction implements
		IFilterFunction {	
	/**
	 * Set by adaptOperand from the first operand's name and used as the key for filter manager and
	 * context lookups.
	 */
	public FilterCategory category;

	/**
	 * Create an instance which is represented by the given function type.
	 */
	public ConditionFunction(Functions token) {
		super(token);
	}

	@Override
	public IOperand adaptOperand(IOperand operand) {
		// Only a NavigationSegment arriving while no operand is stored yet is converted; later
		// operands pass through unchanged.
		if (operand instanceof NavigationSegment && operands.isEmpty()) {
			category = new FilterCategory(operand.getName());
			return category;
		}
		return operand;
	}

	@Override
	public void checkOperandType(IOperand operand, int index)
			throws ValidationFailedException {
		if (index==0) {
			if (!(operand instanceof FilterCategory))
				throw new ValidationFailedException(ValidationError.NOT_VALID_OPERATOR);
		} else 
			throw new ValidationFailedException(ValidationError.NOT_ALLOWED_TOO_MANY_PARAMETERS);
		
	}

	@Override
	protected TypeDefinition initializeType(ValidationContext ctx)
			throws ValidationFailedException {
		if (operands.isEmpty()) {
			throw new ValidationFailedException(
					ValidationError.PARAMETER_EXPECTED);
		}
		// A null list counts as a missing parameter, while a non-empty list marks the category as
		// offering values to choose from.
		List<NamedFilterGroup> filters = ctx.getPFilterMgr().getFilterGroups(category);
		if (filters==null) throw new ValidationFailedException(ValidationError.PARAMETER_EXPECTED);
		if (!filters.isEmpty()) category.hasParameterValues = true;
		return BaseTypeFactory.getBooleanType();
	}

	@Override
	public List<IElement> evaluateFunction(List<IElement> elements,
			EvaluationContext ctx) throws EvaluationException {
		List<IElement> results = new ArrayList<IElement>();
		// Without a context no group can be selected, so an empty list is returned.
		if (ctx==null) return results;
		IOperand condition = getParametricCondition(ctx);
		// With no condition, a single false is returned however many elements were passed.
		if (condition==null) {
			results.add(new BooleanElement(false));
			return results;
		}
		for (IElement obj : elements) {
			// Each element is evaluated on its own and counts as true if any of the condition's
			// results is true, so the results line up one to one with the elements.
			List<IElement> list = new ArrayList<IElement>();
			list.add(obj);
			List<IElement> evaluated = condition.evaluate(list, ctx);
			boolean found = false;
			for (IElement cond : evaluated) {
				if (cond.getBooleanValue()) {
					results.add(new BooleanElement(true));
					found = true;
					break;
				}				
			}
			if (!found) results.add(new BooleanElement(false));
		}
		return results;
	}

	@Override
	public IParameterCategory getCategory() {
		return category;
	}

	@Override
	public IOperand getParametricCondition(EvaluationContext ctx) {
		NamedFilterGroup group = (NamedFilterGroup)ctx.getSelectedValue(category);
		return (group!=null?group.getFilterCondition(baseTd):null);
	}

	@Override
	public List<IParameterValue> getParameterValues(EvaluationContext ctx) {
		List<IParameterValue> elements = new ArrayList<IParameterValue>();
		// Values come from the context's filters manager, whereas initializeType reads the
		// validation context's manager.
		elements.addAll(ctx.getFiltersManager().getFilterGroups(category));
		return elements;
	}
}
