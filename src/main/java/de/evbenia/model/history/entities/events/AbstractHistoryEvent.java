package de.evbenia.model.history.entities.events;

import de.evbenia.core.undo.IChangeOperation;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.history.entities.HistoryEntry;
import de.evbenia.model.metamodel.entities.basetypes.StringTypeDefinition;

/**
 * Base class of all history events. Each history event knows the
 * <code>HistoryEntry</code> of the <code>PD</code> whose change event
 * this is. It also has <code>undo</code> behaviour.
 *
 */
public abstract class AbstractHistoryEvent implements IChangeOperation, Comparable<AbstractHistoryEvent> {
	
	/**
	 * The entry of the relevant process datum to which this event refers.
	 */
	public HistoryEntry history;
	
	
	/**
	 * Constructor which gets the reference to the <code>HistoryEntry</code> and
	 * registers as an event of the same.
	 * 
	 * @param history relevant <code>HistoryEntry</code> - may be <code>null</code>
	 */
	public AbstractHistoryEvent(HistoryEntry history) {
		// A null entry is allowed; the event is then not registered with any entry.
		this.history = history;
		if (history != null) {
			history.addEvent(this);
		}
	}
	
	
	/**
	 * A user-friendly string representation of a general field entry or a
	 * modelling element.
	 * 
	 * @param obj object
	 * @return <code>String</code> with a pretty-print of field entry or modelling element
	 */
	protected String getElementName(Object obj) {
		// The order matters. Model elements print themselves even without an entry, and null
		// becomes "empty" before history is read. Plain values need history.pd to be formatted,
		// and values of a string type are quoted, e.g. abc becomes "abc".
		if (obj instanceof TypedElement) {
			return ((TypedElement) obj).toString();
		} else if (obj == null) {
			return "empty";
		} else if (history == null) {
			return "<noHistory>";
		} else {
			String txt = history.pd.getAdaptedValue(obj);
			if (history.pd.getType() instanceof StringTypeDefinition) {
				return new StringBuilder("\"").append(txt).append("\"").toString();					
			}
			return txt;
		}
	}
	
	
	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(AbstractHistoryEvent o) {
		// Any failure, such as a null entry on either side, makes the two events equal instead of
		// throwing.
		try {
			return history.te.compareTo(o.history.te);
		} catch (Exception e) {
			return 0;
		}
	}
	

}
