/*
 * Builds the undo-list message for cutting the connection between elements. Callers report each
 * cut element and each element it was cut from. The first element on each side is kept, and a
 * later, different element only records its type. getMsg picks one of four messages from which
 * sides saw several elements.
 */
package de.evbenia.model.history.entities.transactions;

import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.metamodel.entities.TypeDefinition;

/**
 * <code>CutTransaction</code> represents the removal of a <code>TypedElement</code>'s
 * connection to another <code>TypedElement</code>.
 */
public class CutTransaction extends AbstractModelTransaction {

	
	private TypedElement cutTe;
	
	private TypeDefinition multipleCut;
	
	private TypedElement fromTe;
	
	private TypeDefinition multipleFrom;
	
	
	
	public void setCutElement(TypedElement te) {
		// Reporting the first element again keeps the single case. For example, calls with A, A, B
		// leave cutTe at A and multipleCut at B's type.
		if (cutTe == null || cutTe == te) {
			cutTe = te;
		} else {
			multipleCut = te.getType();
		}
	}
	
	
	public void setFromElement(TypedElement te) {
		if (fromTe == null || fromTe == te) {
			fromTe = te;
		} else {
			multipleFrom = te.getType();
		}
	}
	
	
	@Override
	public II18nMsg getMsg() {
		// Several elements on both sides: a generic message without element names.
		if (multipleCut != null && multipleFrom != null) {
			return I18NKeys.cutMultipleElements;
		} else if (multipleCut != null) {
			return new I18NMessage(I18NKeys.cutMultipleElementsFrom, new Object[]{fromTe != null ? fromTe.getStringRepresentation() : null, multipleCut.getName()});
		} else if (multipleFrom != null) {
			return new I18NMessage(I18NKeys.cutFromMultipleElements, new Object[]{cutTe != null ? cutTe.getStringRepresentation() : null, multipleFrom.getName()});
		} else {
			// A missing fromTe becomes an empty string, while a missing cutTe is passed as null.
			return new I18NMessage(I18NKeys.cutElement, new Object[]{cutTe != null ? cutTe.getStringRepresentation() : null, fromTe != null ? fromTe.getStringRepresentation() : ""});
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
