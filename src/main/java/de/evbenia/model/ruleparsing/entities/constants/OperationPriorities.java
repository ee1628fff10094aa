package de.evbenia.model.ruleparsing.entities.constants;

import de.evbenia.model.evaluation.entities.operands.MultiOperand;
import de.evbenia.model.evaluation.entities.operands.OperandsList;
import de.evbenia.model.evaluation.entities.operations.AdditiveOperation;
import de.evbenia.model.evaluation.entities.operations.AndOperation;
import de.evbenia.model.evaluation.entities.operations.EquationOperation;
import de.evbenia.model.evaluation.entities.operations.MultiplicativeOperation;
import de.evbenia.model.evaluation.entities.operations.OrOperation;
import de.evbenia.model.evaluation.entities.operations.RangeOperation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Defined priorities for operators.
 */
public enum OperationPriorities {

	/**
	 * Declaration order is the precedence. greater and greaterEqual compare ordinals, so later
	 * constants bind tighter and MULT is highest; moving a constant changes every such comparison.
	 * SINGLE_ITEM keeps the base createOperation and yields null.
	 */
	SINGLE_ITEM,
	PARAMETER {
		@Override
		public MultiOperand createOperation() {
			return new OperandsList();
		}
	},
	RANGE {
		@Override
		public MultiOperand createOperation() {
			return new RangeOperation();
		}
	},
	OR {
		@Override
		public MultiOperand createOperation() {
			return new OrOperation();
		}
	},
	AND {
		@Override
		public MultiOperand createOperation() {
			return new AndOperation();
		}
	},
	EQUATION {
		@Override
		public MultiOperand createOperation() {
			return new EquationOperation();
		}
	},
	ADD {
		@Override
		public MultiOperand createOperation() {
			return new AdditiveOperation();
		}
	},
	MULT {
		@Override
		public MultiOperand createOperation() {
			return new MultiplicativeOperation();
		}
	};

	// static methods

	/**
	 * Provides the priority with the highest weight.
	 * @return OperatorPriority
	 */
	public static OperationPriorities highestPriority() {
		// Must name the last declared constant, since it is written out here rather than derived
		// from values().
		return MULT;
	}

	/**
	 * Provides a List of priorities from heighest to lowest.
	 * @return List of priorities
	 */
	public static List<OperationPriorities> getAllReversed() {
		// The upper bound is excluded, so MULT is missing from the result: ADD, EQUATION, AND, OR,
		// RANGE, PARAMETER, SINGLE_ITEM.
		return OperationPriorities.getReverseSubList(OperationPriorities.MULT,
				OperationPriorities.SINGLE_ITEM);
	}

	/**
	 * Provides a sublist with priorities in reverse order.
	 * @param upper
	 *            highest priority
	 * @param lower
	 *            lowest
	 * @return list
	 */
	public static List<OperationPriorities> getReverseSubList(
			final OperationPriorities upper, final OperationPriorities lower) {
		List<OperationPriorities> result;
		result = new ArrayList<OperationPriorities>();

		OperationPriorities upperPriority;
		OperationPriorities lowerPriority;

		// Equal bounds return just that priority, the only case where the upper bound is included.
		if (upper == lower) {
			result.add(lower);
			return result;
		}

		// the upper bound is excluded, the lower bound included
		if (upper.ordinal() < lower.ordinal()) {
			upperPriority = lower;
			lowerPriority = upper;
		} else {
			upperPriority = upper;
			lowerPriority = lower;
		}

		boolean doit = false;
		for (final OperationPriorities prio : OperationPriorities.values()) {
			// The off check runs before the on check, and lowerPriority comes first in values(),
			// so the list runs from lower up to, but not including, upper. For (ADD, AND) it
			// collects AND, EQUATION, and reversing gives EQUATION, AND.
			if (prio == upperPriority) {
				doit = false;
			}
			if (prio == lowerPriority) {
				doit = true;
			}
			if (doit) {
				result.add(prio);
			}
		}

		Collections.reverse(result);

		return result;
	}

	// public methods
	/**
	 * Returns if priority is greater than other priority.
	 * @param other
	 *            other priority
	 * @return true if greater
	 */
	public boolean greater(final OperationPriorities other) {
		// A null other counts as lower than every priority, so the result is true.
		if (other == null || this.ordinal() > other.ordinal()) {
			return true;
		}

		return false;
	}

	/**
	 * Returns if priority is equal or greater than other priority.
	 * @param other
	 *            other priority
	 * @return true if greater
	 */
	public boolean greaterEqual(final OperationPriorities other) {
		if (other == null || this.ordinal() >= other.ordinal()) {
			return true;
		}

		return false;
	}

	/**
	 * Creates object for value to be added and priority.
	 * @return newly created
	 */
	public MultiOperand createOperation() {
		return null;
	}

}
