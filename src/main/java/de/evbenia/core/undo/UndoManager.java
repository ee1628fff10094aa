package de.evbenia.core.undo;

import de.evbenia.core.logging.I18NMessages;

import java.util.List;
import java.util.Stack;

/**
 * Records transactions for undo and redo. A transaction is on the undo list as soon as it starts;
 * a transaction started while another is open is nested in it.
 */
public class UndoManager {

	/** the top-level transactions that can be undone, newest on top */
	protected Stack<AbstractTransaction> undoList = new Stack<>();

	/** the undone top-level transactions that can be redone, last undone on top */
	protected Stack<AbstractTransaction> redoList = new Stack<>();

	/** the open transactions, the current (innermost) one on top */
	private final Stack<AbstractTransaction> openTransactions = new Stack<>();

	public UndoManager() {
		UndoService service = UndoService.getDefault();
		if (service != null) {
			service.undoMgrs.add(this);
		}
	}

	/**
	 * Starts a transaction: on the undo list if none is open (which discards the redo list),
	 * otherwise nested in the current one. It becomes the current transaction.
	 *
	 * @param tr the new transaction
	 */
	protected void addTransaction(AbstractTransaction tr) {
		if (openTransactions.isEmpty()) {
			clearRedoList();
			undoList.push(tr);
		} else {
			openTransactions.peek().operations.add(tr);
		}
		openTransactions.push(tr);
	}

	/**
	 * Closes the current transaction and takes it off the undo list or its parent, without undoing it.
	 */
	protected void removeTransaction() {
		AbstractTransaction tr = openTransactions.pop();
		if (openTransactions.isEmpty()) {
			undoList.remove(tr);
		} else {
			openTransactions.peek().operations.remove(tr);
		}
	}

	/**
	 * @return the newest transaction on the undo list, or null if it is empty
	 */
	protected AbstractTransaction getTopTransaction() {
		return undoList.isEmpty() ? null : undoList.peek();
	}

	/**
	 * @return the innermost open transaction, or null if none is open
	 */
	public AbstractTransaction getCurrentTransaction() {
		return openTransactions.isEmpty() ? null : openTransactions.peek();
	}

	/**
	 * Appends an operation to the current transaction; ignored when none is open.
	 *
	 * @param op the operation
	 */
	protected void addEvent(IChangeOperation op) {
		if (!openTransactions.isEmpty()) {
			openTransactions.peek().operations.add(op);
		}
	}

	/**
	 * Gathers the operations of a transaction that are not transactions, nested ones included, in their order.
	 *
	 * @param into the list to add to
	 * @param tr the transaction
	 */
	protected static void collectEvents(List<IChangeOperation> into, AbstractTransaction tr) {
		for (IChangeOperation op : tr.operations) {
			if (op instanceof AbstractTransaction) {
				collectEvents(into, (AbstractTransaction) op);
			} else {
				into.add(op);
			}
		}
	}

	/**
	 * Closes the current transaction.
	 *
	 * @return true if a top-level transaction was closed; false for a nested one or when none is open
	 */
	public boolean commitTransaction() {
		if (openTransactions.isEmpty()) {
			return false;
		}
		openTransactions.pop();
		return openTransactions.isEmpty();
	}

	/**
	 * Undoes the current transaction, drops it and closes it, so that its parent becomes current.
	 */
	public void rollbackCurrentTransaction() {
		if (openTransactions.isEmpty()) {
			return;
		}
		openTransactions.peek().rollback();
		removeTransaction();
	}

	/**
	 * Undoes the newest transactions and moves them onto the redo list.
	 *
	 * @param count how many; more than there are is allowed
	 */
	public void undo(int count) {
		for (int i = 0; i < count && !undoList.isEmpty(); i++) {
			AbstractTransaction tr = undoList.pop();
			tr.undo();
			redoList.push(tr);
		}
	}

	/**
	 * Redoes the last undone transactions and moves them back onto the undo list.
	 *
	 * @param count how many; more than there are is allowed
	 */
	public void redo(int count) {
		for (int i = 0; i < count && !redoList.isEmpty(); i++) {
			AbstractTransaction tr = redoList.pop();
			tr.redo();
			undoList.push(tr);
		}
	}

	/**
	 * @return whether there is a transaction to undo (which is what makes the data dirty)
	 */
	public boolean hasUndoTransactions() {
		return !undoList.isEmpty();
	}

	/**
	 * @return whether there is a transaction to redo
	 */
	public boolean hasRedoTransactions() {
		return !redoList.isEmpty();
	}

	/**
	 * @return the labels of the transactions on the undo list, newest first
	 */
	public String[] getUndoListLabels() {
		String[] labels = new String[undoList.size()];
		for (int i = 0; i < labels.length; i++) {
			labels[i] = I18NMessages.getMessage(undoList.get(labels.length - 1 - i).getMsg());
		}
		return labels;
	}

	/**
	 * Empties the undo list and the redo list.
	 */
	public void clearUndoList() {
		undoList.clear();
		clearRedoList();
	}

	/**
	 * Empties the redo list.
	 */
	protected void clearRedoList() {
		redoList.clear();
	}
}
