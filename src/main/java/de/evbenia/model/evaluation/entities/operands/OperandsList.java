/*
 * Holds comma-separated operands and derives its properties from them. Each type check holds only
 * if it holds for every operand, and the resulting type is unified across the operands. Evaluation
 * concatenates each operand's results in order. Brackets in the segment string depend on the
 * withBrackets flag and on the list being top-level.
 */
package de.evbenia.model.evaluation.entities.operands;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.DecimalTypeDefinition;
import de.evbenia.model.metamodel.entities.basetypes.INumericTypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.OperationPriorities;

import java.util.ArrayList;
import java.util.List;

/** Represents a list of operands separated by comma, e.g. parameters list or text parts list. */
public class OperandsList extends MultiOperand {

	/** Signals that this list was enclosed by brackets within the definition. */
	public boolean withBrackets = true;


	@Override
	public OperationPriorities getPriority() {
		// With zero or one operand the list acts as a single item rather than as a parameter list.
		return (operands.size() > 1 ? OperationPriorities.PARAMETER : OperationPriorities.SINGLE_ITEM);
	}


	@Override
	public String getSegmentString() {
		// Only a list without a parent is wrapped here; an empty one renders as "()".
		if (parent == null && withBrackets) {
			StringBuilder sb = new StringBuilder("(");
			if (!(operands.isEmpty()))
				sb.append(super.getSegmentString());
			sb.append(")");

			return sb.toString();

		} else
			return super.getSegmentString();
	}


	@Override
	protected TypeDefinition initializeType(ValidationContext ctx) {
		// Types are unified left to right. Null operands are skipped, and mixed numerics widen to
		// decimal, e.g. integer then decimal gives decimal. A numeric mixed with a non-numeric
		// type, or two different non-numeric types, gives null, as does an empty list.
		TypeDefinition td = null;

		for (IOperand op : operands) {
			if (op == null)
				continue;

			TypeDefinition opTd = op.getResultingType();
			if (td == null) {
				td = opTd;

			} else if (td instanceof INumericTypeDefinition) {
				if (opTd instanceof INumericTypeDefinition) {
					if (opTd instanceof DecimalTypeDefinition)
						td = opTd;
				} else
					return null;

			} else if (td != opTd)
				return null;
		}

		return td;
	}


	/** Gets the property definition of the resulting property, or null if the operands differ. */
	@Override
	public PropertyDefinition getSegmentPropDef() {
		PropertyDefinition pd = null;

		for (IOperand op : operands) {
			PropertyDefinition opPd = op.getResultingPropDef();

			// Only leading null definitions are absorbed; a null that follows a non-null
			// definition makes the result null because the references differ.
			if (pd == null)
				pd = opPd;
			else if (pd != opPd)
				return null;
		}

		return pd;
	}


	@Override
	public boolean isEditable() {
		// Editing is passed through only when the list wraps exactly one operand.
		if (operands.size() == 1 && operands.get(0).isEditable())
			return true;

		return false;
	}


	@Override
	public boolean isNumericSegment() {
		// An empty list counts as numeric, and the boolean, date and result-creating checks below
		// behave the same way.
		for (IOperand op : operands) {
			if (op.isNumericType() == false)
				return false;
		}

		return true;
	}


	@Override
	public boolean isBooleanSegment() {
		for (IOperand op : operands) {
			if (op.isBooleanType() == false)
				return false;
		}

		return true;
	}


	@Override
	public boolean isDateSegment() {
		for (IOperand op : operands) {
			if (op.isDateType() == false)
				return false;
		}

		return true;
	}


	@Override
	public boolean isCreatingResultSegment() {
		for (IOperand op : operands) {
			if (op.isCreatingResultSegment() == false)
				return false;
		}

		return true;
	}


	@Override
	public List<IElement> evaluateSegment(List<IElement> elements, EvaluationContext ctx) throws EvaluationException {
		List<IElement> results = new ArrayList<IElement>();

		for (IOperand op : operands) {
			// Results are flattened, so two operands that each yield two elements give four
			// elements.
			results.addAll(op.evaluate(elements, ctx));
		}

		return results;
	}
}
