package de.evbenia.model.history.entities.transactions;

import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;

/**
 * <code>IfTransaction</code> is a transaction whose message is set
 * from outside.
 */
public class IfTransaction extends AbstractModelTransaction {

	
	/**
	 * Message that is returned by <code>getMsg</code>.
	 */
	public II18nMsg msg;


	/* (non-Javadoc)
	 * @see de.evbenia.core.undo.IChangeOperation#getMsg()
	 */
	@Override
	public II18nMsg getMsg() {
		// msg is public and null until set. toString hands whatever is here to I18NMessages.
		return msg;
	}
	
	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return I18NMessages.getMessage(getMsg());
	}

}
