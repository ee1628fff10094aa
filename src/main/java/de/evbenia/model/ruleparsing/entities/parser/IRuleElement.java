package de.evbenia.model.ruleparsing.entities.parser;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.evaluation.entities.operands.IOperand;

import java.util.Collection;

/**
 * Common collection methods for all rule elements.
 *  
 */
public interface IRuleElement {

	/**
	 * An optional &#x2018;NOT&#x2019; needs to a rule. If there is a leading 
	 * white space the &#x2018;NOT&#x2019; token will be a part of the whole rule chain.
	 * @return unary operator or null if there is no exclamation mark.
	 */
	public RuleOperator getOperator();

	/**
	 * Collects the partition and all its white space for the complete rule 
	 * segment in the correct ordering.
	 * @return chain of partitions
	 */
	public Collection<RulePartition> getPartitionChain();

	/**
	 * Rule elements might contain links to other elements, so any element can be just a proposed alternative or a proposal base.
	 * @return the matching or proposed navigation-segment, function, type or operator - 
	 * or {@code null}, if there is just data or an error
	 */
	public IOperand getAnalyzed();

	/**
	 * Set to the created and evaluation enabled element.
	 * @param analyzed created navigation-segment, function, type or operator
	 */
	public void setAnalyzed(IOperand analyzed);
	
	/**
	 * Checks of any error is present in this element. If so, this element is marked as a 
	 * wrong one.
	 * @return {@code true} if there is an error, else {@code false}
	 */
	public boolean hasError();
	
	/**
	 * The current error message. Only valid if there is an error present. (see {@link #hasError()}).
	 * @return the internationalized error
	 */
	public II18nMsg getError();
	
	/**
	 * Set a new error message.
	 * @param msg internationalized error message
	 * @return {@code true} if the error could be set
	 */
	public boolean setError(II18nMsg msg);


}
