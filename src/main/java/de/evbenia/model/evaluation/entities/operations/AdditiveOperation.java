/*
 * Sums or concatenates a chain of operands, each carrying a PLUS or MINUS operator. During
 * validation, checkOperandType runs for each operand and fixes the mode flags. initialize then
 * splices nested additive operations into this chain and sets the segment type. evaluateOperation
 * computes the value for each input record from the per-operand results that the vector base class
 * supplies, giving an integer, decimal, date or string element.
 */
package de.evbenia.model.evaluation.entities.operations;

import de.evbenia.model.elements.entities.DateElement;
import de.evbenia.model.elements.entities.DecimalElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.OperationPriorities;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;
import de.evbenia.model.ruleparsing.entities.parser.RuleOperator;

import java.util.List;

/** Represents a simple mathematic addition operation between two or more operands.
 * Nested additive operations of the same type are folded into one chain of summands. */
public class AdditiveOperation extends AbstractVectorOperation {

	/**
	 * Null until the first date operand arrives; true after one date operand and false after a
	 * second.
	 */
	private Boolean isDate;
	private boolean isNumeric;


	public AdditiveOperation() {
		this.isNumeric = true;
	}


	@Override
	public OperationPriorities getPriority() {
		return OperationPriorities.ADD;
	}


	@Override
	public boolean isNumericSegment() {
		return isNumeric;
	}


	@Override
	public boolean isDateSegment() {
		if (isDate != null && isDate)
			return true;

		return false;
	}


	@Override
	public void checkOperandType(IOperand operand, int index) throws ValidationFailedException {
		if (operand == null)
			throw new ValidationFailedException(ValidationError.LEFTSIDE_OPERAND_EXPECTED);

		// One date among numbers keeps the chain a date, while a second date toggles the flag to
		// false, so date minus date is a plain number.
		if (operand.isDateType() && isNumeric)
			isDate = (isDate == null ? true : false);

		// A single non-numeric operand switches the whole chain to string mode, and no later
		// operand switches it back.
		if (operand.isNumericType() == false) {
			isDate = false;
			isNumeric = false;
		}
	}


	@Override
	public void initialize(TypeDefinition baseTd, ValidationContext ctx) {
		this.baseTd = baseTd;
		boolean isInteger = true;

		// as far as possible all operands shall be folded through this method here:
		for (int i = 0; i < operands.size(); i++) {
			final IOperand operand = operands.get(i);
			final RuleOperator operator = operators.get(i);
			isInteger &= operand.getResultingType() == BaseTypeFactory.getIntegerType();
			boolean include = false;

			// Three cases fold. The first is a leading, unnegated nested sum of the same mode. The
			// second is a subtracted, negated sum: a - -(b + c) becomes a + b + c by clearing the
			// negation and turning the nested first operator into PLUS. The third is an added,
			// unnegated sum of the same mode, e.g. a + (b - c) becomes a + b - c.
			if (operand instanceof AdditiveOperation) {
				AdditiveOperation add = (AdditiveOperation)operand;

				if (operator == null) {
					if (equalsType(add))
						include = (!operand.isNegative());

				} else if (operator.token == Tokens.MINUS && operand.isNegative()) {
					operand.setUnary(null);
					final RuleOperator operator2 = new RuleOperator(Tokens.PLUS, operator.partition);
					add.operators.set(0, operator2);
					include = true;

				} else if (operator.token != Tokens.MINUS && operand.isNegative() == false && equalsType(add)) {
					include = true;
				}

				if (include) {
					// The nested operands replace slot i and are inserted after it with their own
					// operators; when the nested first operator is null, it takes the outer
					// operator instead.
					for (int j = 0; j < add.operands.size(); j++) {
						if (j == 0)
							operands.set(i, add.operands.get(j));
						else
							operands.add(i+j, add.operands.get(j));

						RuleOperator op = add.operators.get(j);
						if (op == null && j == 0)
							op = operator;

						if (j == 0)
							operators.set(i, op);
						else
							operators.add(i+j, op);
					}

					// Skips the spliced operands so they are not examined again.
					i+= add.operands.size()-1;
				}
			}
		}

		this.segmentType = (isNumeric ? (isInteger ? BaseTypeFactory.getIntegerType() : BaseTypeFactory.getDecimalType()) : BaseTypeFactory.getStringType());
	}


	private boolean equalsType(AdditiveOperation add) {
		if (isNumericType() == add.isNumericType())
			return true;

		return false;
	}


	@Override
	protected IElement evaluateOperation(List<IElement> elements, EvaluationContext ctx) {
		boolean isInteger = true;
		double sum = 0.0d;

		if (isNumeric) {
			for (int i = 0; i < elements.size(); i++) {
				final IElement element = elements.get(i);
				final RuleOperator op = operators.get(i);

				if (element != null) {
					isInteger &= element.isIntegerType();

					// The first element is always added, whatever its operator; null elements are
					// skipped.
					if (i == 0 || op.token == Tokens.PLUS)
						sum += element.getNumberValue().doubleValue();

					else if (op.token == Tokens.MINUS)
						sum -= element.getNumberValue().doubleValue();
				}
			}

			// A date sum is truncated to int. For example, 2 + 3 gives IntegerElement 5 and 1.5 +
			// 1.5 gives DecimalElement 3.0. A whole-number difference of two dates gives an
			// integer because isDate is then non-null.
			if (isDateType())
				return new DateElement((int)sum);
			else if ((isInteger || isDate != null) && new Double(sum).intValue() == sum)
				return new IntegerElement((double)sum);
			else
				return new DecimalElement(sum);

		} else {
			StringBuilder sb = new StringBuilder();

			// Relies on exactly one element per operand, which the base evaluateParameters
			// provides; for example, "a" - "b" yields "a-b".
			for (int i = 0; i < operands.size(); i++) {
				final RuleOperator op = operators.get(i);
				if (op != null && op.token == Tokens.MINUS)
					sb.append("-");

				final IElement element = elements.get(i);
				if (element != null)
					sb.append(element.getStringValue());
			}

			return new StringElement(sb.toString());
		}
	}
}
