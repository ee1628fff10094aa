/*
 * Builds the undo-list message for setting a property value. getMsg counts the PropertyEvents in
 * this transaction and its nested transactions. With exactly one, it reuses that event's message.
 * With none, it builds a message from the stored pd and entry. Otherwise it falls back to a
 * generic message.
 */
package de.evbenia.model.history.entities.transactions;

import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.evaluation.formatting.FormatterFactory;
import de.evbenia.model.history.entities.events.AbstractHistoryEvent;
import de.evbenia.model.history.entities.events.PropertyEvent;
import de.evbenia.model.metamodel.entities.PropertyDefinition;

import java.util.List;

/**
 * <code>PropSetTransaction</code> represents the change of a property.
 */
public class PropSetTransaction extends AbstractModelTransaction {


	/**
	 * The property entry that was set.
	 */
	private final IFieldEntry entry;

	
	/**
	 * The <code>PD</code> whose value was set.
	 */
	private final PropertyDefinition pd;
	
	
	public PropSetTransaction(IFieldEntry entry, PropertyDefinition pd) {
		this.entry = entry;
		this.pd = pd;
	}


	/* (non-Javadoc)
	 * @see de.evbenia.core.undo.IChangeOperation#getMsg()
	 */
	@Override
	public II18nMsg getMsg() {
		// Nested transactions are searched too, and the result comes back in reverse order.
		List<AbstractHistoryEvent> ops = getEvents(PropertyEvent.class);
		if (ops.size() == 1) {
			return ops.get(0).getMsg();
		} else {
			// Here ops.size() <= 1 means zero, so the pd-based message is used only when no
			// PropertyEvent was recorded and a pd exists.
			if (pd != null && ops.size() <= 1) {
					if (pd.getType().isBaseType()) {
						return new I18NMessage(I18NKeys.setValue, new Object[]{pd.getPropName(), FormatterFactory.getFormatter(pd).format(entry)});
					} else {
						// Non-base types treat the entry as a TypedElement to get its display
						// string.
						return new I18NMessage(I18NKeys.setValue, new Object[]{pd.getPropName(), ((TypedElement) entry).getStringRepresentation()});						
					}
			} else {
				return I18NKeys.setMultipleValues;
			}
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
