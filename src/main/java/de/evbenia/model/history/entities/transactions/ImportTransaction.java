package de.evbenia.model.history.entities.transactions;

import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.I18NKeys;

/**
 * <code>ImportTransaction</code> contains the change operations
 * that represent a data import.
 */
public class ImportTransaction extends AbstractModelTransaction {
	
	
	@Override
	public II18nMsg getMsg() {
		// This is always the fixed import message, whatever operations the transaction holds.
		return I18NKeys.importData;
		
	}
	
	@Override
	public String toString() {
		return I18NMessages.getMessage(getMsg());
	}
	
	
}
