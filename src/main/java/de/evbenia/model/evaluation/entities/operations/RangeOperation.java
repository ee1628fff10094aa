/*
 * Reduces a list of elements to the inclusive, zero-based index range between two optional numeric
 * bounds. A missing lower bound means 0 and a missing upper bound means the last index. Both
 * bounds are evaluated against the same incoming list, and the first element of each result is
 * used. The operation stands alone: setting a parent, filter or next segment has no effect.
 */
package de.evbenia.model.evaluation.entities.operations;

import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.filters.SegmentFilter;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.MultiOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.OperationPriorities;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.List;

/**
 * Range operation to reduce a list of elements to a sub range.
 * <p/>
 * RangeEval --> '[' Expression? ',' Expression? ']';
 *
 */
public class RangeOperation extends MultiOperand {

  @Override
  public OperationPriorities getPriority() {
    return OperationPriorities.RANGE;
  }

  @Override
  public String getName() {
    final StringBuilder sb = new StringBuilder();
    // Missing bounds print as empty text around the second operator's text.
    sb.append(operands.get(0) != null ? operands.get(0) : "");
    sb.append(operators.get(1).getText());
    sb.append(operands.get(1) != null ? operands.get(1) : "");
    return sb.toString();
  }

  @Override
  public void setParent(IOperand parent) {
    // no parent operation possible
  }

  @Override
  public void setFilter(SegmentFilter filter) {
    // no filter possible
  }

  @Override
  public void setNextSegment(IOperand next) {
    // no next possible
  }

  @Override
  public void initialize(final TypeDefinition baseTd, ValidationContext ctx) {
    segmentType = baseTd;
    this.baseTd = baseTd;
  }

  @Override
  public void checkOperandType(IOperand operand, int index) throws ValidationFailedException {
    if (index > 1) {
      throw new ValidationFailedException(ValidationError.NOT_ALLOWED_TOO_MANY_PARAMETERS);
    }
    // Omitting both bounds is rejected: the second bound is null while the first is absent or
    // null.
    if (index == 1 && operand == null && (operands.isEmpty() || operands.get(0) == null)) {
      throw new ValidationFailedException(ValidationError.INTEGER_EXPECTED);
    }
    // Present bounds must be numeric; decimal values are cut to ints by intValue at evaluation.
    if (operand != null && !operand.isNumericType()) {
      throw new ValidationFailedException(ValidationError.INTEGER_EXPECTED);
    }
  }

  @Override
  public List<IElement> evaluateSegment(final List<IElement> elements, final EvaluationContext ctx) throws EvaluationException {
    List<IElement> results = new ArrayList<IElement>();
    int left = 0;
    int right = 0;

    // With no operands the result is an empty list.
    if (!operands.isEmpty()) {
      if (operands.get(0) != null) {
        left = operands.get(0).evaluate(elements, ctx).get(0).getNumberValue().intValue();
      }
      // For an empty input the default upper bound is -1, so nothing is collected.
      right = elements.size() - 1;
      if (operands.get(1) != null) {
        right = operands.get(1).evaluate(elements, ctx).get(0).getNumberValue().intValue();
      }
      // Example: with 5 elements and range 3 to 10, indexes 3 and 4 are added, then get(5) throws
      // and those two are returned. A negative lower bound throws at once and gives an empty list.
      try {
        for (int i = left; i <= right; i++) {
          results.add(elements.get(i));
        }
      } catch (IndexOutOfBoundsException e) {
        // range exceeds the elements: keep what was collected so far
      }
    }
    return results;
  }
}
