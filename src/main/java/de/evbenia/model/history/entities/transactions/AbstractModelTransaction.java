package de.evbenia.model.history.entities.transactions;

import de.evbenia.core.undo.AbstractTransaction;
import de.evbenia.core.undo.IChangeOperation;
import de.evbenia.model.history.entities.events.AbstractHistoryEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class of the model transactions which allows filtering the contained
 * events by their type. Redo and undo features do not need this.
 */

public abstract class AbstractModelTransaction extends AbstractTransaction {
	
	
	/**
	 * Method for filtering all operations by a given class. The classes are
	 * <code>AbstractHistoryEvent</code> subclasses.
	 * 
	 * Events of nested transactions are considered by this method, i.e., they are
	 * added to the result, too.
	 * 
	 * @param clazz requested class
	 * @return all operations of the requested type - Please note that the sequence
	 * 			of the events will be reverted.
	 */
	public List<AbstractHistoryEvent> getEvents(Class<? extends AbstractHistoryEvent> clazz) {
		List<AbstractHistoryEvent> result = new ArrayList<>();
		// This walks backwards, so the result is in reverse order. Nested model transactions are
		// flattened recursively at their position. Matching uses isAssignableFrom, so subclasses
		// of clazz are included.
		for (int i = operations.size() - 1; i >= 0; i--) {
			IChangeOperation op = (IChangeOperation) operations.get(i);
			if (op instanceof AbstractModelTransaction) {
				// If child is transaction return its filtered children.
				result.addAll(((AbstractModelTransaction)op).getEvents(clazz));
			} else if (clazz.isAssignableFrom(op.getClass())) {
				// If given class' objects are accepted add child.
				result.add(((AbstractHistoryEvent) op));
			}
		}
		return result;
	}
	
}
