package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.core.activities.IDataWrapper;
import de.evbenia.model.elements.entities.BooleanElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.MultiOperand;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class represents the OCL-like '...hasChildren' function.
 * The correct usage is '<id>....<relation>.hasChildren'.
 * The id has to be preceded by an alias.
 *
 */
public class HasChildrenFunction extends AbstractBooleanFunction {

	/**
	 * Create an function by using a name token.
	 * @param token
	 */
	public HasChildrenFunction(Functions token) {
		// The token names the function, and the base class keeps it.
		super(token);
	}
	
	/**
	 * No parameters are allowed wherefore an exception is thrown if an operation is added.
	 * @param operand
	 * @param index
	 * @throws ValidationFailedException
	 */
	@Override
	public void checkOperandType(IOperand operand, int index) throws ValidationFailedException {
		// Any parameter at all is rejected, whatever its index.
		throw new ValidationFailedException(ValidationError.NOT_ALLOWED_PARAMETERS);
	}
	
	/**
	 * Look up for each element whether it has children, using the context of its parent
	 * if the element is the one of the current context.
	 * @param elements
	 * @param ctx
	 * @return
	 */
	@Override
	public List<IElement> evaluateFunction(List<IElement> elements, EvaluationContext ctx) {
		List<IElement> results = new ArrayList<IElement>();
		for (IElement element : elements) {
			boolean hasChildren = false;
			try {
				EvaluationContext targetCtx = ctx;
				// The context's own element is looked up in the parent context, since its child
				// information is held there.
				if (targetCtx.element == element) {
					targetCtx = ctx.parentCtx;
				}
				while (element instanceof IDataWrapper) {
					element = (IElement)((IDataWrapper)element).getElement();
				}
				// Without a map, every element counts as having children. An element missing from
				// the map unboxes null and throws, which the catch turns into false.
				hasChildren = (targetCtx.hasChildrenMap == null || targetCtx.hasChildrenMap.get(element));
			}catch (Exception e) {
				//nothing to do
			}
			// Exactly one boolean is produced per input element, even when the lookup fails.
			results.add(new BooleanElement(hasChildren));
		}
		return results;
	}
	
	/**
	 * Collects all hasChildren functions, that potentially need information from the current context.
	 * @param paths
	 * @return
	 */
	public static Set<HasChildrenFunction> collectHasChildrenFunctions(List<? extends IOperand> paths) {
		Set<HasChildrenFunction> functions = new HashSet<HasChildrenFunction>();
		for (IOperand path : paths) {
			if (path instanceof HasChildrenFunction) {
				functions.add((HasChildrenFunction)path);
			} else if (path instanceof MultiOperand) {
				// Composite operands are searched through their inner operands.
				functions.addAll(collectHasChildrenFunctions(((MultiOperand)path).operands));
			}
			if (path != null) {
				List<IOperand> subPaths = new ArrayList<IOperand>();
				try {
					// A path without a filter throws here, and the catch skips the missing filter
					// condition.
					subPaths.add(path.getFilter().condition);
				}catch (NullPointerException e) {
					// nothing to do
				}
				if (path instanceof NavigationSegment && ((NavigationSegment)path).var != null) {
					subPaths.add(((NavigationSegment)path).var.getCorrectPath());
				}
				// The next segment may be null. The recursive call only adds it to the list, and
				// the null check above skips it.
				subPaths.add(path.getNextSegment());
				functions.addAll(collectHasChildrenFunctions(subPaths));
			}
		}
		return functions;
	}
	
}
