/*
 * Declares a single accessor for the operand paths an implementer holds.
 */
package de.evbenia.model.evaluation.entities.operands;

import java.util.List;

public interface IOperandsContainer {

	public List<IOperand> getPaths();

}
