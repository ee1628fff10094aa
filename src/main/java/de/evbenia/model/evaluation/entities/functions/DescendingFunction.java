package de.evbenia.model.evaluation.entities.functions;

import de.evbenia.model.ruleparsing.entities.constants.Functions;

/**
 * Sort order function which inverts the result of the 'compare' operation
 * of <code>AscendingFunction</code>.
 */
public class DescendingFunction extends AscendingFunction {

	public DescendingFunction(Functions token) {
		super(token);
	}

	@Override
	protected int adaptResult(int result) {
		// Negation reverses the order. A compare result of Integer.MIN_VALUE would stay negative,
		// because negating it overflows.
		return -result;
	}
}
