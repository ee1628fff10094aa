package de.evbenia.model.history.entities.events;

import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.elements.entities.TypedElement;

/**
 * A <code>DeletionEvent</code> is a special case of <code>AbstractHistoryEvent</code>
 * which records the deletion of a <code>TypedElement</code>. It is not
 * bound to a <code>HistoryEntry</code>.
 * 
 * The difference to <code>CreationEvent</code> is that undo and redo change.
 */
public class DeletionEvent extends AbstractHistoryEvent {


	/**
	 * The deleted <code>TypedElement</code>
	 */
	public TypedElement te;
	
	
	/**
	 * Constructor of <code>DeletionEvent</code> which gets the deleted
	 * <code>TypedElement</code>.
	 * 
	 * @param te deleted model element
	 */
	public DeletionEvent(TypedElement te) {
		// Like a creation, this has no HistoryEntry; the deleted element is the only state kept.
		super(null);
		this.te = te;
	}


	/* (non-Javadoc)
	 * @see de.evbenia.core.undo.IChangeOperation#getMsg()
	 */
	@Override
	public II18nMsg getMsg() {
		// Without an element the message argument is null, not "empty".
		return new I18NMessage(I18NKeys.deleteElement, new Object[]{te != null ? getElementName(te) : null});
	}


	/* (non-Javadoc)
	 * @see de.evbenia.core.undo.IChangeOperation#undo()
	 */
	public void undo() {
		// Undo and redo are the reverse of CreationEvent: undo restores with unDelete and redo
		// erases again.
		te.unDelete();
	}


	/* (non-Javadoc)
	 * @see de.evbenia.core.undo.IChangeOperation#redo()
	 */
	public void redo() {
		te.erase();
	}


	/* (non-Javadoc)
	 * @see de.evbenia.model.history.entities.events.AbstractHistoryEvent#compareTo(de.evbenia.model.history.entities.events.AbstractHistoryEvent)
	 */
	@Override
	public int compareTo(AbstractHistoryEvent o) {
		try {
			// This only works against another DeletionEvent. A cast failure or a null element
			// returns 0, so mixed event types compare as equal.
			return te.compareTo(((DeletionEvent)o).te);
		} catch (Exception e) {
			return 0;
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
