package de.evbenia.model.ruleparsing.entities.parser;

import de.evbenia.core.utils.StringUtil;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;

import java.util.ArrayList;
import java.util.List;

/**
 * Chained elements (see {@link RuleElement#nextSegment}), function attributes 
 * (see {@link RuleElement#inBrackets}) and filters (see 
 * {@link RuleElement#inFilter}).<br>
 * A complete rule is a collection of rule chains. The entries in {@link #entries}
 * are only collected for partitions if there is no {@link #operation}.
 *  
 *
 */
public class RuleChain {

  /**
   * Collection of elements inside the bracket.
   */
  public final List<RuleElement> entries = new ArrayList<RuleElement>();

  /**
   * White spaces or new lines between last operator and operation (optional).
   */
  public RulePartition leadingPartition;

  /**
   * White spaces, new lines, and brackets after the operation (optional).
   */
  public RulePartition trailingPartition;

  /**
   * The recent operation of the next element in the bracket. Optional, as it might be a unary
   * operator.
   */
  public RuleOperation operation;

  /**
   * Create and append the matching element. The operator is dropped for the first element.
   * @param partition token partition
   * @param name partition text
   * @param operator an optional leading operator
   * @return the new rule-element
   */
  public RuleElement newElement(RulePartition partition, String name, RuleOperator operator) {
    // The first entry never keeps an operator, so in a chain built from a, AND b only b keeps AND.
    RuleElement element =
        new RuleElement(partition, name, (entries.isEmpty()) ? null : operator);
    entries.add(element);
    return element;
  }


  public RuleElement getLastEntry() {
    // Returns null on an empty chain; getSecongToLastEntry returns null below two entries.
    return (entries.isEmpty()) ? null : entries.get(entries.size() - 1);
  }

  public RuleElement getSecongToLastEntry() {
    return (entries.size() < 2) ? null : entries.get(entries.size() - 2);
  }

  /**
   * Collects the partition of this and all following rule parts for the complete rule segment in
   * the correct ordering.
   *
   * @return chain of partitions
   */
  public List<RulePartition> getPartitionChain() {
    final List<RulePartition> partitions = new ArrayList<RulePartition>();
    if (leadingPartition != null) {
      partitions.addAll(leadingPartition.getPartitionWithWhiteSpaceChain());
    }

    final List<RulePartition> children = new ArrayList<RulePartition>();
    // With an operation present, its chain stands in for the entries, so they are not collected
    // twice.
    if (operation == null) {
      for (RuleElement entry : entries) {
        children.addAll(entry.getPartitionChain());
      }
    } else {
      children.addAll(operation.getPartitionChain());
    }

    // The operation error goes onto the leading partition if there is one, else onto every child
    // partition, so that getError, which reads only partition errors, sees it.
    if (leadingPartition != null && operation != null && operation.error != null) {
      leadingPartition.error = operation.error;
    }
    if (leadingPartition == null && operation != null && operation.error != null) {
      for (RulePartition p : children) {
        p.error = operation.error;
      }
    }

    partitions.addAll(children);

    if (trailingPartition != null) {
      partitions.addAll(trailingPartition.getPartitionWithWhiteSpaceChain());
    }
    return partitions;
  }

  public List<RulePartition> getError() {
    // Rebuilds the whole chain on each call, which also reapplies the error moving done there.
    final List<RulePartition> list = getPartitionChain();
    List<RulePartition> results = new ArrayList<RulePartition>();
    for (RulePartition partition : list) {
      if (partition.error != null) {
        results.add(partition);
      }
    }
    return results;
  }


  public boolean hasErrors() {
    return !getError().isEmpty();
  }

  public String toIndentedString() {
    StringBuilder sb = new StringBuilder();
    if (leadingPartition != null) {
      sb.append(leadingPartition.getText() + leadingPartition.getIndent());
    }
    for (int i = 0; i < entries.size(); i++) {
      final RuleElement entry = entries.get(i);
      // A space goes before every operator except comma, range and empty, never at the start, and
      // not when the text already ends in a space or CRLF.
      if (sb.length() != 0 && entry.getOperator() != null
          && Tokens.COMMA != entry.getOperator().token
          && Tokens.RANGE != entry.getOperator().token
          && Tokens.EMPTY != entry.getOperator().token) {
        if (!sb.toString().endsWith(" ")
            && !sb.toString().endsWith(StringUtil.CRLF)) {
          sb.append(" ");
        }
      }
      sb.append(entry.toIndentedString());
    }
    if (trailingPartition != null) {
      sb.append(trailingPartition.getText() + trailingPartition.getIndent());
    }
    return sb.toString();
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    for (RuleElement entry : entries) {
      if (sb.length() != 0 && entry.getOperator() != null
          && Tokens.COMMA != entry.getOperator().token
          && Tokens.RANGE != entry.getOperator().token
          && Tokens.EMPTY != entry.getOperator().token) {
        // Same spacing rule as toIndentedString, without the check for an existing trailing space.
        sb.append(" ");
      }
      sb.append(entry.toString());
    }
    return sb.toString();
  }
}
