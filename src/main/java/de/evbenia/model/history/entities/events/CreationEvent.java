package de.evbenia.model.history.entities.events;

import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.elements.entities.TypedElement;

/**
 * A <code>CreationEvent</code> is a special case of <code>AbstractHistoryEvent</code>
 * which records the creation of a <code>TypedElement</code>. It is not
 * bound to a <code>HistoryEntry</code>.
 */
public class CreationEvent extends AbstractHistoryEvent {


	/**
	 * The created <code>TypedElement</code>
	 */
	public TypedElement te;
	
	
	/**
	 * Constructor of <code>CreationEvent</code> which gets the created
	 * <code>TypedElement</code>.
	 * 
	 * @param te created model element
	 */
	public CreationEvent(TypedElement te) {
		// Passing null keeps this event out of every HistoryEntry. getElementName still works
		// because elements are handled before the history check.
		super(null);
		this.te = te;
	}


	/* (non-Javadoc)
	 * @see de.evbenia.core.undo.IChangeOperation#getMsg()
	 */
	@Override
	public II18nMsg getMsg() {
		// Without an element the message argument is null, not "empty".
		return new I18NMessage(I18NKeys.createElement, new Object[]{te != null ? getElementName(te) : null});
	}


	/* (non-Javadoc)
	 * @see de.evbenia.core.undo.IChangeOperation#undo()
	 */
	public void undo() {
		// Undoing a creation erases the element and redo brings it back with unDelete. This is the
		// mirror of DeletionEvent.
		te.erase();
	}


	/* (non-Javadoc)
	 * @see de.evbenia.core.undo.IChangeOperation#redo()
	 */
	public void redo() {
		te.unDelete();
	}


	/* (non-Javadoc)
	 * @see de.evbenia.model.history.entities.events.AbstractHistoryEvent#compareTo(de.evbenia.model.history.entities.events.AbstractHistoryEvent)
	 */
	@Override
	public int compareTo(AbstractHistoryEvent o) {
		try {
			// This only works against another CreationEvent. A cast failure or a null element
			// yields 0.
			return te.compareTo(((CreationEvent)o).te);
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
