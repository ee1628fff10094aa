package de.evbenia.model.history.entities.events;

import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.history.entities.HistoryEntry;

/**
 * In this case <code>history.current</code> is a pure property value and no
 * reference to other elements. That means the property value is only set, not
 * connected with another element.
 *
 */
public class PropertyEvent extends AbstractHistoryEvent {

	
	/**
	 * The value to which the <code>PD</code> was set.
	 */
	public IFieldEntry newValue;
	
	
	/**
	 * Previous value to which the <code>PD</code>-field was set
	 */
	public IFieldEntry oldValue;

	
	/**
	 * Indicates whether the old value for undo should be taken from the
	 * <code>HistoryEntry</code>'s original value (or the type's default value)
	 * instead of <code>oldValue</code>.
	 */
	public boolean useOrig;
	

	/**
	 * Instantiates it by a <code>HistoryEntry</code> which also contains the relevant <code>PD</code>
	 * 
	 * @param history relevant history entry of <code>PD</code>
	 */
	public PropertyEvent(HistoryEntry history) {
		super(history);
	}
	
	
	/**
	 * With useOrig the value comes from history.orig, or from the type's default when orig is
	 * null. Otherwise the stored oldValue is used, which may be null.
	 */
	private IFieldEntry getOldValue() {
		return useOrig ? history.orig != null ? history.orig : history.pd.getType().getDefaultValue() : oldValue;
	}
	

	/* (non-Javadoc)
	 * @see de.evbenia.core.undo.IChangeOperation#undo()
	 */
	public void undo() {
		IFieldEntry oldValue = getOldValue();
		// A null old value makes undo hide the entry instead of writing null into current.
		if (oldValue == null) {
			history.hidden = true;
		} else {
			history.current = oldValue;
		}
	}

	
	/* (non-Javadoc)
	 * @see de.evbenia.core.undo.IChangeOperation#redo()
	 */
	public void redo() {
		// Hidden must be cleared too, since undo may have hidden the entry rather than changed
		// current.
		history.current = newValue;
		history.hidden = false;
	}


	@Override
	public II18nMsg getMsg() {
		// A null new value is reported as a cut of the old value; anything else is reported as
		// setting the entry's value.
		if (newValue == null) {
			return new I18NMessage(I18NKeys.cutElement, new Object[]{getElementName(oldValue), history.getEntryString()});
		} else {
			return new I18NMessage(I18NKeys.setValue, new Object[]{history.getEntryString(), getElementName(newValue)});
		}
	}
	
	
	@Override
	public String toString() {
		return I18NMessages.getMessage(getMsg());
	}
	
	
}
