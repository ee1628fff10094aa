package de.evbenia.model.history.entities.events;

import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.history.entities.HistoryEntry;

/**
 * In this case <code>history.current</code> represents another <code>TypedElement</code>
 * which is connected with this <code>HistoryEntry</code> - i.e., with
 * its <code>PD</code>.
 * 
 * A <code>RelationEvent</code> has to consider whether the relevant <code>PD</code>
 * is to-<code>one</code> or to-<code>many</code>.
 *
 */
public class RelationEvent extends AbstractHistoryEvent {


	/**
	 * Kind of change event; the value 26 denotes a replacement.
	 */
	public final int type;
	
	
	/**
	 * The connected <code>TypedElement</code>, if the <code>null</code> value
	 * was not used as target element.
	 */
	public IFieldEntry related;


	public boolean after;
	


	/**
	 * Value of the <code>HistoryEntry</code> before a replacement, restored on
	 * undo. Required for to-one relations only.
	 */
	public IFieldEntry oldValue;
	


	/**
	 * Instantiates it by some change event type and corresponding <code>HistoryEntry</code>
	 * which contains the <code>PD</code> that is relevant for the event.
	 * 
	 * @param type change event type
	 * @param history relevant history entry of <code>PD</code>
	 */
	public RelationEvent(int type, HistoryEntry history) {
		super(history);
		this.type = type;
		// The value is captured at construction, so a replacement event must be built before
		// current is overwritten. When type is 26, history must be non-null.
		if (type == 26) {
			oldValue = history.current;
		}
	}


	/* (non-Javadoc)
	 * @see de.evbenia.core.undo.IChangeOperation#undo()
	 */
	public void undo() {
		// For to-many relations, undo and redo are the same toggle. A visible entry is hidden; a
		// hidden one is shown again unless hiddenByUpdater keeps it hidden.
		if (history.pd.isToMany()) {
			if (history.hidden) {
				if (!history.hiddenByUpdater) {
					history.hidden = false;
				}	
			} else {
				history.hidden = true;
			}
		} else {
			if (history.hidden) {
				if (!history.hiddenByUpdater) {
					history.hidden = false;
				}	
			} else {
				// A to-one replacement stays visible and only gets its old value back below. Any
				// other type is hidden.
				history.hidden = type != 26;
			}
			if (type == 26) {
				history.current = oldValue;
			}
		}

	}


	/* (non-Javadoc)
	 * @see de.evbenia.core.undo.IChangeOperation#redo()
	 */
	public void redo() {
		if (history.pd.isToMany()) {
			if (history.hidden) {
				if (!history.hiddenByUpdater) {
					history.hidden = false;
				}	
			} else {
				history.hidden = true;
			}
		} else {
			if (history.hidden) {
				if (!history.hiddenByUpdater) {
					history.hidden = false;
				}	
			} else {
				// Redo of a to-one replacement hides a visible entry, while other types stay
				// visible. Current is not rewritten here.
				history.hidden = type == 26;
			}
		}
	}


	@Override
	public II18nMsg getMsg() {
		// Type 26 uses the cut message and every other type uses set-value. Both take the entry
		// string first, then the related element.
		return new I18NMessage(type == 26 ? I18NKeys.cutElement : I18NKeys.setValue, new Object[]{history.getEntryString(), getElementName(related)});
	}
	
	
	@Override
	public String toString() {
		return I18NMessages.getMessage(getMsg());
	}

	
}
