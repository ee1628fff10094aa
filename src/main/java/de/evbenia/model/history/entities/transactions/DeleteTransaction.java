package de.evbenia.model.history.entities.transactions;

import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.elements.entities.TypedElement;

/**
 * <code>DeleteTransaction</code> represents the deletion of one or more
 * whole elements.
 */
public class DeleteTransaction extends AbstractModelTransaction {

	
	/**
	 * <code>TypedElement</code> which was deleted at first...
	 */
	public TypedElement te;
	
	
	/**
	 * True if this <code>DeleteTransaction</code> deletes more than
	 * one element.
	 */
	private boolean multiple;
	
	
	/**
	 * Remembers the first element; every further call marks the transaction
	 * as deleting multiple elements.
	 * 
	 * @param te relevant element
	 */
	public void setElement(TypedElement te) {
		// Unlike the cut and relate setters, every later call marks multiple, even with the same
		// element. A null first call leaves te unset for the next call.
		if (this.te == null) {
			this.te = te;
		} else {
			multiple = true;
		}
	}


	/* (non-Javadoc)
	 * @see de.evbenia.core.undo.IChangeOperation#getMsg()
	 */
	@Override
	public II18nMsg getMsg() {
		if (multiple) {
			return I18NKeys.deleteMultipleElements;
		} else {
			// Without an element the message argument is null.
			return new I18NMessage(I18NKeys.deleteElement, new Object[]{te != null ? te.getStringRepresentation() : null});
		}
	}
	
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return I18NMessages.getMessage(getMsg());
	}
	
	
}
