/*
 * Combines boolean operands with logical OR. checkOperandType requires every operand to be
 * boolean, and the result type is boolean. addOperand inlines nested non-negative disjunctions so
 * operands and operators stay one flat, index-aligned pair of lists. evaluateOneElement evaluates
 * each operand against one element and stops at the first true value.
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

/**
 * Disjunction of boolean operands.
 *
 */
public class OrOperation extends AbstractVectorOperation {

  @Override
  public OperationPriorities getPriority() {
    return OperationPriorities.OR;
  }

  @Override
  public boolean isBooleanSegment() {
    return true;
  }

  @Override
  public void checkOperandType(IOperand operand, int index) throws ValidationFailedException {
    // all operands are mandatory to be booleans
    if (operand == null || !operand.isBooleanType()) {
      throw new ValidationFailedException(ValidationError.BOOLEAN_EXPECTED);
    }
  }

  @Override
  public void addOperand(final IOperand operand, final RuleOperator operator) {
    // nested disjunctions are only merged into this one when they are not negative
    if (operand instanceof OrOperation) {
      OrOperation or = (OrOperation) operand;
      // A negated nested disjunction stays one operand, because its negation covers all of its
      // parts, as in a or not(b or c).
      if (!operand.isNegative()) {
        for (int i = 0; i < or.operands.size(); i++) {
          operands.add(or.operands.get(i));
          RuleOperator op = or.operators.get(i);
          // The nested first operator is null, so it takes the operator joining the nested
          // disjunction, keeping both lists aligned.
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
    return BaseTypeFactory.getBooleanType();
  }

  @Override
  protected IElement evaluateOneElement(final IElement element, final EvaluationContext ctx) throws EvaluationException {
    // Each operand sees only this single element.
    List<IElement> list = new ArrayList<IElement>();
    list.add(element);
    boolean compared = false;
    // stop at the first operand that yields a true value
    operandLoop:
    for (IOperand operand : operands) {
      List<IElement> result = operand.evaluate(list, ctx);
      // Any true item in an operand's result is enough. Empty results, or results with only false
      // items, leave the answer false.
      for (IElement item : result) {
        if (item.getBooleanValue()) {
          compared = true;
          break operandLoop;
        }
      }
    }
    return new BooleanElement(compared);
  }

  @Override
  protected IElement evaluateOperation(final List<IElement> elements, final EvaluationContext ctx) {
    return null;
  }
}
