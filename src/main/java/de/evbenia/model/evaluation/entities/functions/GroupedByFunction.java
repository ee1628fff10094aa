package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.core.activities.IDataWrapper;
import de.evbenia.core.utils.MapOfLists;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationResultSegment;
import de.evbenia.model.evaluation.entities.operands.AbstractOperand;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.evaluation.process.Evaluator;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.Functions;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents the OCL-like 'groupedBy' function.
 * The correct usage is '<id>.groupedBy(<id>.<parameter>)'.
 * The id has to be preceded by an alias.
 */
public class GroupedByFunction extends Function {

	/**
	 * Create an function by using a name token.
	 * @param token
	 */
	public GroupedByFunction(Functions token) {
		super(token);
	}
	
	/**
	 * Zero or one parameter is accepted. With none, the input elements themselves are the group
	 * keys.
	 */
	@Override
	public void checkOperandType(IOperand operand, int index) throws ValidationFailedException {
		//Not more than one parameter allowed
		if (index > 0) {
			throw new ValidationFailedException(ValidationError.NOT_ALLOWED_TOO_MANY_PARAMETERS);
		}
	}
	
	/**
	 * The return type is the type of the first parameter or if no parameter is used the base type.
	 */
	@Override
	protected TypeDefinition initializeType(ValidationContext ctx) throws ValidationFailedException {
		TypeDefinition keyType = null;
		try {
			TypeDefinition memberType = null;
			if (!operands.isEmpty()) {
				keyType = operands.get(0).getResultingType();
				// With a parent, the members are of the base type. Otherwise they come from the
				// segment before the parameter path's last relevant segment.
				memberType = (parent != null) ? baseTd : ((AbstractOperand)operands.get(0).getLastRelevantSegment()).getPreviousRelevantSegment().getBaseType();
			} else {
				keyType = baseTd;
				memberType = getPreviousRelevantSegment().getBaseType();
			}
			if (keyType != null && memberType != null) {
				// The key-to-member type pair is recorded so that later validation can resolve the
				// group members.
				ctx.groupings.put(keyType, memberType);
			}
		} catch (Exception e) {
			// Any failure while resolving the types, such as a missing previous segment, is
			// reported as an invalid function.
			throw new ValidationFailedException(ValidationError.NOT_VALID_FUNCTION);
		}
		if (keyType == null) {
			throw new ValidationFailedException(ValidationError.RELATION_DEFINITION_EXPECTED);
		}
		return keyType;
	}

	/**
	 * The PropertyDefinition is the one of the first parameter or if no parameter is used the default one.
	 */
	@Override
	public PropertyDefinition getSegmentPropDef() {
		if (!operands.isEmpty()) {
			return operands.get(0).getResultingPropDef();
		}
		return super.getSegmentPropDef();
	}
	
	@Override
	public TypeDefinition getSegmentType() {
		if (!operands.isEmpty()) {
			return operands.get(0).getResultingType();
		}
		return super.getSegmentType();
	}
	
	/**
	 * Collect all unique values and store all members of
	 * the group for the active segment in the context.
	 */
	@Override
	public List<IElement> evaluateFunction(
			List<IElement> elements,
			EvaluationContext ctx
		) throws EvaluationException {
		
		if (operands.isEmpty()) {
			// Without a parameter, each segment is its own key and its parent becomes the member.
			return uniqueElements(elements, null, ctx);
		}
		if (elements.isEmpty()) {
			// An empty input with a parameter takes its keys from evaluating the parameter itself.
			// They are then grouped like parameterless keys.
			elements = operands.get(0).evaluate(elements, ctx);
			return uniqueElements(elements, null, ctx);
		}
		if (!elements.isEmpty()) {
			return uniqueElements(elements, operands.get(0), ctx);
		}
		return elements;
	}
	
	/**
	 * Remove all duplicate entries from the results and collect the group members.
	 * @param elements
	 * @param operand
	 * @param ctx
	 * @return
	 * @throws EvaluationException
	 */
	private List<IElement> uniqueElements(List<IElement> elements, IOperand operand, EvaluationContext ctx) throws EvaluationException {
		// Keys keep their first-seen order, and each distinct key appears once.
		List<IElement> results = new ArrayList<IElement>();
		MapOfLists<IElement, IElement> members = new MapOfLists<IElement, IElement>();
		for (IElement element : elements) {
			if (!(element instanceof EvaluationResultSegment)) {
				continue;
			}
			IElement key;
			EvaluationResultSegment member = null;
			if (operand == null) {
				// This cast requires every segment's parent to be a result segment. Any other
				// parent throws a ClassCastException.
				key = element;
				member = (EvaluationResultSegment)((EvaluationResultSegment)element).getParent();
			} else {
				List<IElement> plist = Evaluator.evaluateElement(element, operand, ctx);
				member = (EvaluationResultSegment)element;
				// An element whose path gives no value is grouped under a null key.
				key = plist.isEmpty() ? null : plist.get(0);
			}
			IElement groupKey = key;
			// Grouping compares the fully unwrapped value, so differently wrapped copies of one
			// value land in one group. The key added to the results is still the first, wrapped
			// one.
			while (groupKey instanceof IDataWrapper) {
				groupKey = (IElement)((IDataWrapper)groupKey).getElement();
			}
			if (!members.containsKey(groupKey)) {
				results.add(key);
			}
			members.addElement(groupKey, member);
		}
		// This replaces any members stored by an earlier grouping in the same context.
		ctx.members = members;
		return results;
	}

}
