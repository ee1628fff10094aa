package de.evbenia.model.ruleparsing.entities.parser;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.entities.operands.NavigationSegment;
import de.evbenia.model.ruleparsing.entities.constants.ITokens;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * May be part of an {@link RuleOperation}, means it is on a calculation of a single element on top
 * level, such as a single name or a value out of brackets. The object contains the rule token, and
 * optionally, one level of attributes, a filter expression or a rule chain (in case of &#x2018;
 * blah.blah &#x2019;).
 *  
 *
 */
public class RuleElement implements IRuleElement {


  /**
   * Element in a single element in a rule partition. See {@link RulePartition}; for value
   * and base name.
   */
  public final RulePartition partition;

  /**
   * Name of this entry.
   */
  public String name;

  /**
   * An optional operator such as a &#x2018;NOT&#x2019; in front of the name, or a logical
   * operator between.<br>
   * E.g.: &#x2018;myName&#x2019; would have no operator at all, &#x2018;NOT myName&#x2019; would
   * mean, {@link RuleElement#partition} is the &#x2018;myName&#x2019; token partition and
   * {@link RuleElement#operator} would be the &#x2018;NOT&#x2019; token.<br>
   * This token is a delegate to a token partition in cause there is a white space or comment before
   * the token itself.
   */
  public RuleOperator operator;

  /**
   * Inline operator in case of operator free style. E.g. {@code !=40}.
   */
  public RuleOperator unaryOperator;

  /**
   * Optional rule operation, in case the entry starts with an opening bracket.
   */
  public RuleChain inBrackets;

  /**
   * Optional filter expression.
   */
  public RuleChain inFilter;

  /**
   * An optional direct connected attr.name chain, separated by a dot: &#x2018;name.name&#x2019;
   * e.g. The attr var defines the first named entry within the chain.
   */
  public RuleChain nextSegment;

  /**
   * Type of the rule element.<br>
   */
  public ITokens getType() {
    // An element without a partition reports the EMPTY token.
    return (partition != null) ? partition.token : Tokens.EMPTY;
  }

  /**
   * An optional &#x2018;NOT&#x2019; needs to a rule. If there is a leading white space, the
   * &#x2018;NOT&#x2019; token will be a part of the whole rule chain.
   *
   * @return unary operator or null if there is no exclamation mark.
   */
  public RuleOperator getOperator() {
    return operator;
  }

  
  private IOperand analyzed;

  /**
   * Base links to a called function, a navigation-segment or resolved type.
   */
  public IOperand getAnalyzed() {
    return analyzed;
  }

  public void setAnalyzed(IOperand analyzed) {
    this.analyzed = analyzed;
  }

  public RuleElement(RulePartition partition, String name,
      RuleOperator operator) {
    this.partition = partition;
    this.name = name;
    this.operator = operator;

  }

  public boolean hasError() {
    if (partition != null && partition.error != null) {
      return true;
    }
    return false;
  }

  /**
   * The current error message. Only valid if there is an error present. (see {@link #hasError()}).
   *
   * @return the internationalized error
   */
  @Override
  public II18nMsg getError() {
    return (partition != null) ? partition.error : null;
  }
  
  /**
   * Set a new error message if there is no other error present.
   *
   * @param msg internationalized error message
   * @return {@code true} if the error could be set
   */
  @Override
  public boolean setError(II18nMsg msg) {
    // The first error is kept: true is returned even if an earlier message stays. Without an own
    // partition the operator partition takes it; false only if neither exists.
    if (partition != null) {
      if (partition.error == null) {
        partition.error = msg;
      }
      return true;
    }
    if (operator != null && operator.partition != null) {
      if (operator.partition.error == null) {
        operator.partition.error = msg;
      }
      return true;
    }
    return false;
  }

  /**
   * Collects the partition and all its white space for the complete rule segment in the correct
   * ordering.
   *
   * @return chain of partitions
   */
  public List<RulePartition> getPartitionChain() {
    final List<RulePartition> partitions = new ArrayList<RulePartition>();
    if (operator != null) {
      partitions.addAll(operator.getPartitionChain());
    }
    if (unaryOperator != null) {
      partitions.addAll(unaryOperator.getPartitionChain());
    }
    // Collecting the chain also sets proposal bases and data on the partitions, so each call
    // relinks proposals; the parent's partition becomes the base for this element.
    if (parent != null) {
      if (operator != null && operator.partition != null) {
        operator.partition.proposalBase = parent.partition;
      }
      if (partition != null) {
        partition.proposalBase = parent.partition;
      }
    }
    // An opening-bracket partition is not added here; its content is collected through inBrackets.
    if (partition != null && Tokens.BRACKET_OPEN != partition.token) {
      partition.data = analyzed;
      partitions.addAll(partition.getPartitionWithWhiteSpaceChain());
    }
    if (inBrackets != null) {
      if (inBrackets.leadingPartition != null && parent != null) {
        inBrackets.leadingPartition.proposalBase = parent.partition;
      }
      if (inBrackets.trailingPartition != null) {
        // The closing part of the brackets proposes from this element's own partition.
        inBrackets.trailingPartition.proposalBase = partition;
      }
      // Sets data even when the partition is an opening bracket, which was skipped above.
      partition.data = analyzed;
      partitions.addAll(inBrackets.getPartitionChain());
    }
    if (inFilter != null) {
      if (inFilter.leadingPartition != null) {
        inFilter.leadingPartition.proposalBase = partition;
      }
      if (inFilter.trailingPartition != null) {
        inFilter.trailingPartition.proposalBase = partition;
      }
      partitions.addAll(inFilter.getPartitionChain());
    }
    if (nextSegment != null) {
      if (nextSegment.leadingPartition != null) {
        nextSegment.leadingPartition.proposalBase = partition;
      }
      partitions.addAll(nextSegment.getPartitionChain());
    }
    return partitions;
  }

  /**
   * The element as part of a (possible) bigger rule expression. Its partition is used as proposal
   * base for the partitions of this element.
   */
  public RuleElement parent;

  /**
   * Walks the full chain backwards past WS and NL; null if only whitespace is there. Calls
   * getPartitionChain, so the same relinking happens.
   */
  private RulePartition getLastNonWSPartition() {
    final List<RulePartition> list = getPartitionChain();
    final ListIterator<RulePartition> it = list.listIterator(list.size());
    while (it.hasPrevious()) {
      RulePartition part = it.previous();
      if (part != null && part.token != Tokens.WS && part.token != Tokens.NL) {
        return part;
      }
    }
    return null;
  }

  public String toIndentedString() {
    if (partition == null) {
      return toString();
    }

    final StringBuilder result = new StringBuilder();
    result.append((operator != null) ? operator.toIndentedString() : "");
    // No space after a range or empty operator, or when the operator text already ends in a space.
    result.append((operator == null || Tokens.RANGE == operator.token || Tokens.EMPTY == operator.token
        || result.toString().endsWith(" ")) ? "" : " ");
    result.append(((unaryOperator != null) ? unaryOperator.toIndentedString() : ""));
    // A resolved navigation segment prints its own name instead of the typed one.
    result.append((analyzed instanceof NavigationSegment) ? analyzed.getName() : name);
    if (partition.token == Tokens.FUNCTION) {
      result.append("(");
    }
    result.append(partition.getIndent());
    if (inBrackets != null) {
      String toindent = inBrackets.toIndentedString();
      // Without a trailing partition the closing bracket goes before the last indentation, so it
      // stays on the content line: "a\n  " with indent "\n  " becomes "a)\n  ". Requires the chain
      // text to end with that indent.
      if (inBrackets.trailingPartition == null) {
        RuleElement lastEntry = inBrackets.getLastEntry();
        RulePartition last =
            (lastEntry != null) ? lastEntry.getLastNonWSPartition(): null;
        if (last != null) {
          String indent = last.getIndent();
          toindent = toindent.substring(0, toindent.length() - indent.length()) + ")"
              + indent;
        } else {
          toindent += ")";
        }
      }
      result.append(toindent);
    } else if (partition.token == Tokens.FUNCTION) {
      result.append(")");
    }
    if (inFilter != null) {
      String toindent = inFilter.toIndentedString();
      // Same placement as for brackets, with "]": "x\n" with indent "\n" becomes "x]\n".
      if (inFilter.trailingPartition == null) {
        RuleElement lastEntry = inFilter.getLastEntry();
        RulePartition last =
            (lastEntry != null) ? lastEntry.getLastNonWSPartition() : null;
        if (last != null) {
          String indent = last.getIndent();
          toindent = toindent.substring(0, toindent.length() - indent.length()) + "]"
              + indent;
        } else {
          toindent += "]";
        }
      }
      result.append(toindent);
    }
    if (nextSegment != null) {
      result.append(nextSegment.toIndentedString());
    }

    return result.toString();
  }

  @Override
  public String toString() {
    // Once analyzed, the operand's text replaces name, brackets, filter and segments entirely.
    if (analyzed != null) {
      return analyzed.toString();
    }
    final StringBuilder result = new StringBuilder();
    result.append((operator != null)
        ? operator.getText() + ((Tokens.RANGE == operator.token
            || Tokens.EMPTY == operator.token) ? ""
                : " ")
        : "");
    result.append(((unaryOperator != null) ? unaryOperator.getText() : ""));
    result.append(name);
    // Rebuilt from structure: name f with brackets x and next segment y gives "f(x).y".
    result.append((inBrackets != null) ? ("(" + inBrackets + ")") : "");
    result.append((inFilter != null) ? ("[" + inFilter + "]") : "");
    result.append((nextSegment != null) ? ("." + nextSegment) : "");
    return result.toString();
  }
}
