package de.evbenia.core.undo;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of change operations that is undone and redone as a whole.
 * Nested transactions are among its operations.
 */
public abstract class AbstractTransaction implements IChangeOperation {

	/** the operations in the order they happened, nested transactions included */
	public final List<IChangeOperation> operations = new ArrayList<>();

	/**
	 * @return whether this transaction or one nested in it holds an operation that is not a transaction
	 */
	public boolean hasEvents() {
		for (IChangeOperation op : operations) {
			if (!(op instanceof AbstractTransaction) || ((AbstractTransaction) op).hasEvents()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Undoes the operations and forgets them.
	 */
	public void rollback() {
		undo();
		operations.clear();
	}

	/**
	 * Undoes the operations, last to first.
	 */
	@Override
	public void undo() {
		for (int i = operations.size() - 1; i >= 0; i--) {
			operations.get(i).undo();
		}
	}

	/**
	 * Redoes the operations, first to last.
	 */
	@Override
	public void redo() {
		for (int i = 0; i < operations.size(); i++) {
			operations.get(i).redo();
		}
	}
}
