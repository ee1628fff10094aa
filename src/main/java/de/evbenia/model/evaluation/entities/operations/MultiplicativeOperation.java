/*
 * Multiplies and divides numeric operands from left to right. addOperand flattens nested products
 * into this one, keeping the operand and operator lists index-aligned. initializeType picks the
 * integer or decimal result type from the operands and operators. evaluateOperation pairs each
 * already evaluated element with the operator at the same index. The evaluated result is an
 * integer element only when every element is an integer and the value is whole.
 */
package de.evbenia.model.evaluation.entities.operations;

import de.evbenia.model.elements.entities.DecimalElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IntegerElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.OperationPriorities;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;
import de.evbenia.model.ruleparsing.entities.parser.RuleOperator;

import java.util.List;

/**
 * Multiplication --> (Number) Multiplication ['*' Multiplication | '/' Multiplication]*;
 *
 */
public class MultiplicativeOperation extends AbstractVectorOperation {

  @Override
  public OperationPriorities getPriority() {
    return OperationPriorities.MULT;
  }

  @Override
  public boolean isNumericSegment() {
    return true;
  }

  @Override
  public void checkOperandType(final IOperand operand, final int index) throws ValidationFailedException {
    // Every operand must be numeric; null is rejected too.
    if (operand == null || !operand.isNumericType()) {
      throw new ValidationFailedException(ValidationError.DATE_OR_NUMBER_EXPECTED);
    }
  }

  @Override
  public void addOperand(final IOperand operand, final RuleOperator operator) {
    // nested multiplications are only merged into this one when they are not negative and not a divisor
    if (operand instanceof MultiplicativeOperation) {
      MultiplicativeOperation mult = (MultiplicativeOperation) operand;
      // A negative or divisor product is kept whole: inlining a/(b*c) would give a/b*c, and
      // inlining a negative product would drop its sign.
      if (!operand.isNegative() && (operator == null || operator.token != Tokens.DIV)) {
        for (int i = 0; i < mult.operands.size(); i++) {
          operands.add(mult.operands.get(i));
          RuleOperator op = mult.operators.get(i);
          // The nested first operator is null, so it takes the operator joining the nested
          // product; a*(b*c) becomes operands [a, b, c] with operators [null, *, *].
          if (op == null && i == 0) {
            op = operator;
          }
          operators.add(op);
        }
        return;
      }
    }
    operands.add(operand);
    operators.add(operator);
  }

  @Override
  protected TypeDefinition initializeType(final ValidationContext ctx) {
    boolean isInteger = true;
    for (int i=0; i < operands.size(); i++) {
      IOperand operand = operands.get(i);
      RuleOperator operator = operators.get(i);
      // Any division makes the type decimal even when it divides evenly, as in 6/3.
      isInteger &= (operator == null || operator.token == Tokens.MULT) && operand.getResultingType() == BaseTypeFactory.getIntegerType();
    }
    return isInteger ? BaseTypeFactory.getIntegerType() : BaseTypeFactory.getDecimalType();
  }

  @Override
  protected IElement evaluateOperation(final List<IElement> elements, final EvaluationContext ctx) throws EvaluationException {
    double result2;
    double mult = 1;
    boolean isInteger = true;

    for (int i=0; i < elements.size(); i++) {
      IElement element = elements.get(i);
      RuleOperator op = operators.get(i);
      // A missing value makes the whole result 0.
      if (element == null) {
        mult = 0;
        break;
      }
      isInteger &= element.isIntegerType();
      // The first element seeds the product whatever its operator.
      if (i == 0 || op.token == Tokens.MULT) {
        mult *= element.getNumberValue().doubleValue();
      } else if (op.token == Tokens.DIV) {
        result2 = element.getNumberValue().doubleValue();
        // A zero divisor raises DIV0 rather than producing infinity.
        if (result2 == 0) {
          throw new EvaluationException(EvaluationMessage.DIV0);
        }
        mult /= result2;
      }
    }
    // Example: integer elements 6 / 2 give 3.0, which is whole, so an IntegerElement 3; 7 / 2
    // gives 3.5, so a DecimalElement.
    if (isInteger && (new Double(mult)).intValue() == mult) {
      return new IntegerElement(Double.valueOf(mult));
    } else {
      return new DecimalElement(mult);
    }
  }
}
