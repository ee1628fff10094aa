/*
 * Builds the undo-list message for linking or replacing a relation between elements. Callers
 * report each related element and each base element. The first element on each side is kept, and a
 * later, different one only records its type. getMsg then chooses a generic, a one-sided multiple,
 * or a single message, and the replace flag applies only to the single one.
 */
package de.evbenia.model.history.entities.transactions;

import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.metamodel.entities.TypeDefinition;

/**
 * <code>RelateTransaction</code> represents the linking or replacement of
 * a model element relation.
 */
public class RelateTransaction extends AbstractModelTransaction {

	
	/**
	 * Relevant relation element
	 */
	private TypedElement relTe;
	
	private TypeDefinition multipleRel;
	
	/**
	 * Relevant base element
	 */
	private TypedElement baseTe;
	
	private TypeDefinition multipleBase;
	
	/**
	 * Picks replaceElement over linkElement, and only when neither side has several elements.
	 */
	public boolean replace;
	
	
	public void setRelElement(TypedElement te) {
		// Repeating the current element keeps the single case. Only a different element sets
		// multipleRel, to its type.
		if (relTe == null || relTe == te) {
			relTe = te;
		} else {
			multipleRel = te.getType();
		}
	}
	
	
	public void setBaseElement(TypedElement te) {
		if (baseTe == null || baseTe == te) {
			baseTe = te;
		} else {
			multipleBase = te.getType();
		}
	}
	

	/* (non-Javadoc)
	 * @see de.evbenia.core.undo.IChangeOperation#getMsg()
	 */
	@Override
	public II18nMsg getMsg() {
		if (multipleRel != null && multipleBase != null) {
				return I18NKeys.linkMultipleElements;
		} else if (multipleRel != null) {
			// A missing element name becomes an empty string, so the message arguments are never
			// null.
			return new I18NMessage(I18NKeys.linkMultipleElementsTo, new Object[]{(baseTe != null ? baseTe.getStringRepresentation() : ""), multipleRel.getName()});
		} else if (multipleBase != null) {
			return new I18NMessage(I18NKeys.linkToMultipleElements, new Object[]{(relTe != null ? relTe.getStringRepresentation() : ""), multipleBase.getName()});
		} else {
			I18NKeys key = replace ? I18NKeys.replaceElement : I18NKeys.linkElement;
			return new I18NMessage(key, new Object[]{(relTe != null ? relTe.getStringRepresentation() : ""), (baseTe != null ? baseTe.getStringRepresentation() : "")});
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
