package de.evbenia.model.ruleparsing.entities.constants;

import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.evaluation.entities.operands.IOperand;

/**
 * Interface to be implemented by all operators and single operands.
 */
public interface ITokens {

	/**
	 * Creates an operand from an Operations enum.
	 * @param text
	 *            text
	 * @return operands value
	 */
	IOperand createOperand(String text);

	/**
	 * Returns the text of the token.
	 * @return text
	 */
	String getText();

	/**
	 * Returns the operator priority for enum.
	 * @return Operators priority
	 */
	OperationPriorities getPriority();

	/**
	 * Checks if enum represents a operand.
	 * @return true if it is a operand else false.
	 */
	boolean isOperand();

	/**
	 * Checks if enum represents a operator.
	 * @return true if it is a operator else false.
	 */
	boolean isOperator();

	/**
	 * Provides a i18n message for the operator used for error/warning messages.
	 * @return i18n message.
	 */
	II18nMsg getDesc();

}
