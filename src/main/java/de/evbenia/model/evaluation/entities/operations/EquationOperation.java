/*
 * Compares a left operand with a right operand using the comparison token of the second operator
 * and returns boolean elements. During validation, checkOperandType at index 0 picks the
 * comparison mode (boolean, number or text) and keeps the left property definition if it has a
 * value list. At index 1 it checks that the right side fits that mode. initialize can switch to
 * number or boolean mode when the right side is a literal text found in that value list. At
 * evaluation, listed values compare by their list position, and text compares trimmed and
 * lowercased.
 */
package de.evbenia.model.evaluation.entities.operations;

import de.evbenia.model.elements.entities.BooleanElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.elements.process.ValidationFailedException;
import de.evbenia.model.evaluation.entities.EvaluationContext;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.MultiOperand;
import de.evbenia.model.evaluation.entities.operands.TextOperand;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;
import de.evbenia.model.ruleparsing.entities.ValidationContext;
import de.evbenia.model.ruleparsing.entities.constants.ITokens;
import de.evbenia.model.ruleparsing.entities.constants.OperationPriorities;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;
import de.evbenia.model.ruleparsing.entities.constants.ValidationError;

import java.util.ArrayList;
import java.util.List;

/**
 * Equation rules consist of an element and a comparison value that are combined with a compare operator.
 *
 */
public class EquationOperation extends MultiOperand {

  /**
   * Comparison modes stored in type; any mode other than TEXT compares through getNumber,
   * including BOOLEAN.
   */
  private static final int BOOLEAN = 1;
  private static final int NUMBER = 2;
  private static final int TEXT = 3;

  /**
   * Set from the left operand in checkOperandType and possibly changed by the right operand's
   * check or by initialize.
   */
  private int type;
  /**
   * Left operand's property definition, kept only when it has a value list; when set, string
   * elements become positions in that list in getNumber, and the left text comes from
   * getAdaptedValue.
   */
  private PropertyDefinition valuePd;

  @Override
  public OperationPriorities getPriority() {
    return OperationPriorities.EQUATION;
  }

  @Override
  public void initialize(final TypeDefinition baseTd, ValidationContext ctx) {
    segmentType = baseTd;
    this.baseTd = baseTd;
    // Applies only when the right side is literal text equal to one of the listed values; an
    // integer-typed property then compares in NUMBER mode, so both sides are mapped to list
    // positions and ordering follows list order.
    if (valuePd != null && operands.get(1) instanceof TextOperand && valuePd.getValuesList().contains(((TextOperand) operands.get(1)).text)) {
      if (valuePd.getType() == BaseTypeFactory.getIntegerType()) {
        type = NUMBER;
      } else if (valuePd.getType() == BaseTypeFactory.getBooleanType()) {
        type = BOOLEAN;
      }
    }
  }

  @Override
  public boolean isBooleanSegment() {
    return true;
  }

  @Override
  public void checkOperandType(IOperand operand, int index) throws ValidationFailedException {
    if (index == 0) {
      type = getOperandType(operand);
      PropertyDefinition pd = operand.getResultingPropDef();
      if (pd != null && pd.hasValues()) {
        valuePd = pd;
      }
    } else if (index == 1) {
      int type2 = getOperandType(operand);
      // Text on the right of a value-list property forces TEXT mode whatever the left mode was.
      if (type2 == TEXT && valuePd != null) {
        type = TEXT;
      } else if (!(type == BOOLEAN && operand.isBooleanType()) && !(type == NUMBER && operand.isNumericType()) && !(type == TEXT && !operand.isBooleanType() && !operand.isNumericType())) {
        throw new ValidationFailedException(ValidationError.OPERAND_TYPES_DONT_MATCH);
      }
    } else if (index > 1) {
      // An equation takes exactly two operands.
      throw new ValidationFailedException(ValidationError.NOT_ALLOWED_TOO_MANY_RELATIONS);
    }
  }

  /**
   * Boolean is checked before numeric; everything else counts as TEXT.
   */
  private int getOperandType(IOperand operand) {
    int type = TEXT;
    if (operand.isBooleanType()) {
      type = BOOLEAN;
    } else if (operand.isNumericType()) {
      type = NUMBER;
    }
    return type;
  }

  @Override
  public List<IElement> evaluateSegment(List<IElement> elements, EvaluationContext ctx) throws EvaluationException {
    List<IElement> results = new ArrayList<IElement>();
    // The right side is evaluated first and only its first element is used; an empty result leaves
    // right null, which getRightString reads as "" and getNumber as 0.
    List<IElement> result = operands.get(1).evaluate(elements, ctx);
    boolean compared = false;
    IElement right = !result.isEmpty() ? result.get(0) : null;
    result = operands.get(0).evaluate(elements, ctx);
    ITokens token = operators.get(1).token;
    if (!result.isEmpty()) {
      // Negated tokens share the comparison branch of their positive form, and the negation is
      // applied once after all left elements are compared.
      boolean not = (token == Tokens.NOT_EQUALS) || (token == Tokens.NOT_CONTAINS) || (token == Tokens.NOT_STARTS_WITH) || (token == Tokens.NOT_ENDS_WITH);
      boolean notCompared = false;
      // Every left element is compared with the same right value.
      for (IElement left : result) {
        if (token == Tokens.GTE) {
          if (type == TEXT) {
            compared = getLeftString(left).compareTo(getRightString(right)) >= 0;
          } else {
            compared = getNumber(left) >= getNumber(right);
          }
        } else if (token == Tokens.GT) {
          if (type == TEXT) {
            compared = getLeftString(left).compareTo(getRightString(right)) > 0;
          } else {
            compared = getNumber(left) > getNumber(right);
          }
        } else if (token == Tokens.LTE) {
          if (type == TEXT) {
            compared = getLeftString(left).compareTo(getRightString(right)) <= 0;
          } else {
            compared = getNumber(left) <= getNumber(right);
          }
        } else if (token == Tokens.LT) {
          if (type == TEXT) {
            compared = getLeftString(left).compareTo(getRightString(right)) < 0;
          } else {
            compared = getNumber(left) < getNumber(right);
          }
        } else if (token == Tokens.EQUALS || token == Tokens.NOT_EQUALS) {
          if (type == TEXT) {
            String lString = getLeftString(left);
            String rString = getRightString(right);
            // Example: right "A | b" lowercases to "a | b" and splits into "a " and " b", which
            // are trimmed; a left value "B" lowercases to "b" and matches.
            if (rString.contains("|")) {
              // the right side lists alternatives separated by '|'
              compared = false;
              for (String part : rString.split("\\|")) {
                if (lString.equals(part.trim())) {
                  compared = true;
                  break;
                }
              }
            } else {
              compared = lString.equals(rString);
            }
          } else {
            // Exact double equality on the numeric or list-position values.
            compared = getNumber(left) == getNumber(right);
          }
        } else if (token == Tokens.CONTAINS || token == Tokens.NOT_CONTAINS) {
          // Contains, starts-with and ends-with always compare text, whatever the mode.
          compared = getLeftString(left).contains(getRightString(right));
        } else if (token == Tokens.STARTS_WITH || token == Tokens.NOT_STARTS_WITH) {
          compared = getLeftString(left).startsWith(getRightString(right));
        } else if (token == Tokens.ENDS_WITH || token == Tokens.NOT_ENDS_WITH) {
          compared = getLeftString(left).endsWith(getRightString(right));
        }
        // Positive tokens give one boolean per left element. Negated tokens give a single boolean
        // that is true only if no left element matched. Example: left [a, b] with NOT_EQUALS "b"
        // yields false.
        if (not) {
          notCompared |= compared;
        } else {
          results.add(new BooleanElement(compared));
        }
      }
      if (not) {
        results.add(new BooleanElement(!notCompared));
      }
    } else {
      // An empty left side acts as empty text: EQUALS is true only for an empty right text,
      // NOT_EQUALS only for a non-empty one, and every other token yields false.
      if (token == Tokens.EQUALS) {
        compared = "".equals(getRightString(right));
      } else if (token == Tokens.NOT_EQUALS) {
        compared = !"".equals(getRightString(right));
      }
      results.add(new BooleanElement(compared));
    }
    return results;
  }

  private double getNumber(final IElement element) {
    // indexOf gives -1 for a string not in the value list, so it sorts before every listed value.
    if (valuePd != null && element instanceof StringElement) {
      return valuePd.getValuesList().indexOf(element.getValue());
    }
    // A null element, such as a missing right value, counts as 0.
    return element != null ? element.getNumberValue().doubleValue() : 0;
  }

  private String getLeftString(final IElement element) {
    String txt = valuePd != null ? valuePd.getAdaptedValue(element) : element.getStringValue();
    return txt.trim().toLowerCase();
  }

  private String getRightString(final IElement element) {
    return element != null ? element.getStringValue().trim().toLowerCase() : "";
  }
}
