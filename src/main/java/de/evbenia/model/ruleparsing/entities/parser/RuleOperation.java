package de.evbenia.model.ruleparsing.entities.parser;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.ruleparsing.entities.constants.OperationPriorities;
import de.evbenia.model.ruleparsing.entities.constants.Tokens;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Contains sub operations, terms and/or logical and calculation operators between each other or
 * single-token.
 *  
 *
 */
public class RuleOperation implements IRuleElement {

  /**
   * A sequence of operations with the same priority. May contain one element, when there are
   * operations with a lower priority inside.<br>
   */
  public final List<IRuleElement> entries = new ArrayList<IRuleElement>();

  /**
   * Decides which proposal linking getPartitionChain runs: EQUATION or RANGE.
   */
  public final OperationPriorities priority;

  public II18nMsg error;

  public RuleOperation(OperationPriorities priority) {
    this.priority = priority;
  }

  /**
   * Checks of any error is present in this element. If so, this element is marked as a wrong one.
   *
   * @return {@code true} if there is an error, else {@code false}
   */
  @Override
  public boolean hasError() {
    if (error != null) {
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
    return error;
  }

  /**
   * Set a new error message, replacing any previous one.
   *
   * @param msg internationalized error message
   * @return always {@code true}
   */
  @Override
  public boolean setError(II18nMsg msg) {
    error = msg;
    return true;
  }

  public void add(IRuleElement element) {
    entries.add(element);
  }

  public IRuleElement getEntry(int index) {
    // Out-of-range indexes return null instead of throwing.
    if (index >= 0 && index < entries.size()) {
      return entries.get(index);
    }
    return null;
  }

  public int size() {
    return entries.size();
  }

  public boolean isEmpty() {
    return entries.isEmpty();
  }

  /**
   * An optional &#x2018;NOT&#x2019; needs to a rule. If there is a leading white space the
   * &#x2018;NOT&#x2019; token will be a part of the whole rule chain.<br>
   *
   * @return unary operator or null if there is no exclamation mark.
   */
  @Override
  public RuleOperator getOperator() {
    // The operation's operator is that of its first entry; null when empty.
    if (entries.isEmpty()) {
      return null;
    }
    return entries.get(0).getOperator();
  }
  
  private IOperand analyzed;

  /**
   * Analyzation of the direct residual operations.
   * 
   * @see de.evbenia.model.ruleparsing.entities.parser.IRuleElement#getAnalyzed()
   */
  @Override
  public IOperand getAnalyzed() {
    return analyzed;
  }

  @Override
  public void setAnalyzed(IOperand analyzed) {
    this.analyzed = analyzed;
  }

  /**
   * Collects the partition and all its white space for the complete rule segment in the correct
   * ordering.
   *
   * @return chain of partitions
   */
  public Collection<RulePartition> getPartitionChain() {
    final List<RulePartition> partitions = new ArrayList<RulePartition>();
    for (IRuleElement entry : entries) {
      final Collection<RulePartition> chain = entry.getPartitionChain();
      partitions.addAll(chain);
    }

    // Runs after all entries are collected, so it overrides any proposal base an entry set from
    // its parent.
    if (priority == OperationPriorities.EQUATION) {
      checkTextOperand();
    }
    if (priority == OperationPriorities.RANGE) {
      checkRangeOperand();
    }

    return partitions;
  }

  /**
   * Uses the name segment of an equation as proposal base for its text or number operand.
   */
  private void checkTextOperand() {
    // Only the first text, number or decimal literal and the first name are paired; in name = 40
    // the number partition gets the name partition as proposal base.
    RuleElement txt = null;
    RuleElement name = null;
    for (Iterator<IRuleElement> list = entries.iterator(); list.hasNext();) {
      IRuleElement entry = list.next();
      if (entry instanceof RuleElement) {
        RuleElement el = (RuleElement) entry;
        if (el.partition != null) {
          if (txt == null && el.partition.token == Tokens.TEXT) {
            txt = el;
          } else if (txt == null && el.partition.token == Tokens.NUMBER) {
            txt = el;
          } else if (txt == null && el.partition.token == Tokens.DECIMAL) {
            txt = el;
          } else if (name == null) {
            // Follows a dotted chain while each next segment is a single-item operation, so for
            // a.b.c the segment c is the candidate name.
            RuleElement seg = el;
            while (seg.nextSegment != null) {
              final RuleChain nextChain = seg.nextSegment;
              if (nextChain.operation.priority == OperationPriorities.SINGLE_ITEM) {
                entry = nextChain.operation.entries.get(0);
                if (entry instanceof RuleElement) {
                  seg = (RuleElement) entry;
                } else {
                  break;
                }
              } else {
                break;
              }
            }

            if (seg.partition != null && seg.partition.token == Tokens.NAME) {
              name = seg;
            }
          }
        }
      }
    }
    if (name != null && txt != null) {
      txt.partition.proposalBase = name.partition;
    }
  }

  private void checkRangeOperand() {
    if (entries.size() > 1) {
      // In a range, the second entry's operator proposes from the first entry's partition.
      RuleOperator op = entries.get(1).getOperator();
      if (op != null) {
        IRuleElement entry = entries.get(0);
        if (entry instanceof RuleElement) {
          RuleElement el = (RuleElement) entry;
          op.partition.proposalBase = el.partition;
        }
      }
    }
  }

  /**
   * @return text description of the current operator priority.
   */
  @Override
  public String toString() {
    return priority.toString() + " Container";
  }

}
