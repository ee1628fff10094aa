package de.evbenia.model.history.entities.transactions;

import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.elements.entities.TypedElement;

/**
 * <code>CreateTransaction</code> is the root transaction of the creation
 * of one or more elements that can be undone together with all
 * its children.
 */
public class CreateTransaction extends AbstractModelTransaction {
	
	
	/**
	 * <code>TypedElement</code> which was created at first...
	 */
	public TypedElement te;
	
	
	/**
	 * True if this <code>CreateTransaction</code> creates more than
	 * one element.
	 */
	private boolean multiple;

	
	/**
	 * Constructor which sets whether more than one element is created.
	 * 
	 * @param multiple whether more than one element is created
	 */
	public CreateTransaction(boolean multiple) {
		// The flag only selects the message. When it is set, te does not appear in the message.
		this.multiple = multiple;
	}


	/* (non-Javadoc)
	 * @see de.evbenia.core.undo.IChangeOperation#getMsg()
	 */
	@Override
	public II18nMsg getMsg() {
		if (multiple) {
			return I18NKeys.createMultipleElements;
		} else {
			// Unlike the other transactions, a missing te gives an empty string here, not null.
			return new I18NMessage(I18NKeys.createElement, new Object[]{te != null ? te.getStringRepresentation() : ""});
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
