/*
 * Evaluates a logical AND over boolean operands for each input record. During parsing, addOperand
 * flattens nested, unnegated AND operations into one operand list. evaluateOneElement replaces the
 * base per-parameter evaluation with a short-circuit check, and its result is always boolean.
 */
package de.evbenia.model.evaluation.entities.operations;

import de.evbenia.model.elements.entities.BooleanElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.OperationPriorities;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;
import de.evbenia.model.ruleparsing.entities.parser.RuleOperator;

import java.util.ArrayList;
import java.util.List;

/** Represents a logical boolean AND operation between two or more operands. */
public class AndOperation extends AbstractVectorOperation {

	@Override
	public OperationPriorities getPriority() {
		return OperationPriorities.AND;
	}


	@Override
	public boolean isBooleanSegment() {
		return true;
	}


	@Override
	public void checkOperandType(IOperand operand, int index) throws ValidationFailedException {
		// A missing operand and a non-boolean one are rejected with the same error.
		if (operand == null || operand.isBooleanType() == false)
			throw new ValidationFailedException(ValidationError.BOOLEAN_EXPECTED);
	}


	@Override
	public void addOperand(IOperand operand, RuleOperator operator) {
		// simplifies cascading AND-sequences into one (cascading = without or-operator)
		if (operand instanceof AndOperation) {
			AndOperation and = (AndOperation)operand;

			// negation would prevent combining of expressions
			if (operand.isNegative() == false) {
				// For example, adding (a AND b) with operator op appends a and b here, with a
				// taking op.
				for (int i = 0; i < and.operands.size(); i++) {
					operands.add(and.operands.get(i));
					RuleOperator op = and.operators.get(i);
					if (op == null && i == 0)
						op = operator;

					operators.add(op);
				}

				return;
			}
		}

		operands.add(operand);
		operators.add(operator);
	}


	@Override
	protected TypeDefinition initializeType(ValidationContext ctx) {
		return BaseTypeFactory.getBooleanType();
	}


	@Override
	protected IElement evaluateOneElement(IElement element, EvaluationContext ctx) throws EvaluationException {
		List<IElement> list = new ArrayList<IElement>();
		list.add(element);

		// Operands are checked in order, and evaluation stops at the first one that fails, so
		// later operands are not evaluated. An operand passes if any element of its result vector
		// is true, and it fails if the vector is empty. With no operands the result is true.
		// Unlike the base version, the result is a plain BooleanElement that is not wrapped in an
		// EvaluationResultSegment.
		for (IOperand operand : operands) {
			boolean compared = false;

			for (IElement bool : operand.evaluate(list, ctx)) {
				if (bool.getBooleanValue()) {
					compared = true;
					break;
				}
			}

			if (!(compared))
				return new BooleanElement(false);
		}

		return new BooleanElement(true);
	}


	@Override
	protected IElement evaluateOperation(List<IElement> elements, EvaluationContext ctx) {
		// never be called
		return null;
	}
}
