package de.evbenia.model.history.entities.transactions;

import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.elements.entities.TypedElement;

/**
 * <code>CopyTransaction</code> represents the copying of an
 * element which can be a shallow or a deeper copy.
 */
public class CopyTransaction extends AbstractModelTransaction {

	
	/**
	 * <code>TypedElement</code> which was copied at first...
	 */
	public TypedElement te;
	
	/**
	 * Whether a deeper copy is requested
	 */
	private final boolean deepCopy;
	
	
	/**
	 * Constructor which saves whether a deeper copy is required.
	 * 
	 * @param deepCopy whether a deeper copy is required
	 */
	public CopyTransaction(boolean deepCopy) {
		// In this class the flag only selects the message key.
		this.deepCopy = deepCopy;
	}

	
	/* (non-Javadoc)
	 * @see de.evbenia.core.undo.IChangeOperation#getMsg()
	 */
	@Override
	public II18nMsg getMsg() {
		// te is public and set from outside; until then the message argument is null.
		return new I18NMessage(deepCopy ? I18NKeys.deepCopyElement : I18NKeys.copyElement, new Object[]{te != null ? te.getStringRepresentation() : null});
	}

	
	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return I18NMessages.getMessage(getMsg());
	}
	
	
}
