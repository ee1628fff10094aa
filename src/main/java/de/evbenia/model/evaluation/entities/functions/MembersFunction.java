/*
 * Replaces a list of elements by the member list that the enclosing evaluation context has grouped
 * under its first element. Validation takes the result type from the grouping map in the
 * validation context, keyed by the base type, and fails when no such grouping exists. At
 * evaluation time an empty input is first filled from the single allowed operand, and the lookup
 * key is the first element with all data wrappers removed.
 */
package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.core.activities.IDataWrapper;
import de.evbenia.core.logging.I18NMessage;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.List;

/**
 * Special function handling the 'members' keyword.
 */
public class MembersFunction extends AbstractListFunction {

	public MembersFunction(Functions token) {
		super(token);
	}

	@Override
	public void checkOperandType(IOperand operand, int index)
			throws ValidationFailedException {
		// Only index 0 passes, so at most one operand is accepted; its type is not checked here.
		if (index > 0){
			throw new ValidationFailedException(ValidationError.NOT_ALLOWED_TOO_MANY_PARAMETERS);
		}
	}

	@Override
	protected TypeDefinition initializeType(ValidationContext ctx)
			throws ValidationFailedException {
		TypeDefinition  td = null;
		// Without a grouping map, or without an entry for baseTd, control falls through to the
		// exception below.
		if (ctx.groupings != null){
			td = ctx.groupings.get(baseTd);
			if (td != null){
				return td;
			}
		}
		ValidationFailedException e = new ValidationFailedException(
				new I18NMessage(ValidationError.NO_GROUPING_FOR_TYPE, new Object[]{td}));
		e.toString();
		throw e;
	}

	@Override
	protected List<IElement> evaluateFunction(List<IElement> elements,
			EvaluationContext ctx) throws EvaluationException {
		// An empty input is replaced by the result of the first operand, which is itself evaluated
		// against that empty list.
		if (elements.isEmpty()){
			elements= operands.get(0).evaluate(elements, ctx);
		}
		if (elements.isEmpty() || ctx.parentCtx == null || ctx.parentCtx.members == null){
			return elements;
		}
		IElement key = elements.get(0);
		// unwrap data wrappers to get the actual key element
		while (key instanceof IDataWrapper){
			key = (IElement) ((IDataWrapper<?>)key).getElement();
		}
		// A key with no entry leaves the input as the result, and only the first element is looked
		// up: input [a, b] where only b has members still returns [a, b].
		if (ctx.parentCtx.members.containsKey(key)){
			elements = ctx.parentCtx.members.get(key);
		}
		return elements;
	}


}
