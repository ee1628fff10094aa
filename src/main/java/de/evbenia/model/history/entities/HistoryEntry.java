package de.evbenia.model.history.entities;

import de.evbenia.model.elements.entities.IEntryWrapper;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.history.entities.events.AbstractHistoryEvent;
import de.evbenia.model.history.entities.events.RelationEvent;
import de.evbenia.model.metamodel.entities.PropertyDefinition;

import java.util.Stack;

/**
 * <p>
 * The class <code>HistoryEntry</code> represents a single element field entry of a loaded data
 * element edited via the front-end.
 * </p>
 */
public class HistoryEntry implements IEntryWrapper {

    /**
     * This entry's owning <code>TypedElement</code>
     */
    public final TypedElement te;

    /**
     * The <code>HistoryEntry</code>'s <code>PropertyDefinition</code>.
     */
    public final PropertyDefinition pd;

    /**
     * The original {@link IFieldEntry}. <code>null</code> for non-existing entries or entries that
     * were created/ loaded with default value
     */
    public IFieldEntry orig;

    /**
     * The current {@link IFieldEntry}.
     */
    public IFieldEntry current;

    /**
     * flag indicating if a value was deleted or not. true if the entry is representing a deleted
     * value.
     */
    public boolean hidden;

    /**
     * flag indicating whether or not this HistoryEntry is affected by (in the meaning of
     * dependency) the value being updated on root entity.
     */
    public boolean hiddenByUpdater;

    /**
     * A stack of the {@link AbstractHistoryEvent HistoryEvent} corresponding to the changes made to
     * this <code>HistoryEntry</code>. Can be empty if the <code>HistoryEntry</code> hasn't been
     * changed.
     */
    public final Stack<AbstractHistoryEvent> events = new Stack<AbstractHistoryEvent>();

    /**
     * Constructor, initializing the <code>HistoryEntry</code> with the respective
     * <code>PropertyDefinitions</code> and setting original value and current value.
     * 
     * @param te
     *            the <code>HistoryEntry</code>'s owning <code>TypedElement</code>
     * @param pd
     *            the appropriate <code>PropertyDefinition</code>
     * @param value
     *            the <code>IFieldEntry</code> of the property as if after the last save process.
     */
    public HistoryEntry(final TypedElement te, final PropertyDefinition pd, final IFieldEntry value) {
        this.te = te;
        this.pd = pd;
        // A default value counts as having no original, so a field loaded with its default is
        // treated as added while current still holds it.
        this.orig = (value == null) || pd.getType().isDefaultValue(value) ? null : value;
        this.current = value;
    }

    /**
     * Indicates that the represented <code>current</code> value is a deleted value. If the current
     * value is a TypedElement, then it has to have been deleted in the repository, i.e.
     * {@link TypedElement#isDeleted()} has to return <code>true</code>.
     * 
     * @return <code>true</code> if the entry represents a deleted value
     */
    public boolean isDeleted() {
        if (current instanceof TypedElement) {
            if (((TypedElement) current).isDeleted()) {
                return true;
            }
        }
        return false;
    }

    /**
     * checks whether a the <code>current</code> value is the same as the <code>original</code> value
     * 
     * @return <code>true</code> if current and original equal
     */
    public boolean notChanged() {
        // Unchanged means either there was no original and nothing visible now (null, or added
        // then hidden), or the entry is visible and equals the original. With orig null and a
        // visible default current, equals(null) is true.
        if (((orig == null) && ((current == null) || hidden)) || (!hidden && equals(orig))) {
            return true;
        }
        return false;
    }

    /**
     * checks whether the latest recorded event of a visible entry is a relation event marked as
     * <code>after</code>.
     * 
     * @return boolean regarding isAfter()
     */
    public boolean isAfter() {
        // Only the top of the stack is inspected, and a hidden entry never reports after.
        if (!events.isEmpty() && !hidden) {
            final AbstractHistoryEvent peek = events.peek();
            if (peek instanceof RelationEvent) {
                if (((RelationEvent) peek).after) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * check whether a value is permanently hidden or not
     * 
     * @return boolean regarding isPermHidden()
     */
    public boolean isPermHidden() {
        // A hidden entry counts only if it has an original that is not an element deleted in the
        // repository; an added-then-hidden entry does not count.
        if (hidden && (orig != null)
                && (!(orig instanceof TypedElement) || !((TypedElement) orig).isDeleted())) {
            return true;
        }
        return false;
    }

    /**
     * Getter for the <code>current</code> {@link IFieldEntry}s value.
     * 
     * @return the current data model value
     */
    @Override
    public Object getValue() {
        return (getEntry() != null) ? getEntry().getValue() : null;
    }

    /**
     * Getter-alias for {@link #current}. If the entry is deleted or hidden, return <code>null</code>
     * 
     * @return the current data model entry
     */
    @Override
    public IFieldEntry getEntry() {
        // Deleted or hidden entries expose null, so getValue() and equals() treat them as empty.
        return isDeleted() || hidden ? null : current;
    }

    /**
     * Getter-method for a String associated with this entry (for use in Log-file)
     * 
     * @return a String "te.pd_name"
     */
    public String getEntryString() {
        return (te == null ? "noTE" : te.toString()) + "." + getPropName();
    }

    /**
     * Gets the name of the associated <code>PropertyDefinition</code>
     * 
     * @return the name of the associated <code>PropertyDefinition</code>
     */
    public String getPropName() {
        return (pd == null) ? "noPd" : pd.getName();
    }

    /**
     * Adds an event to the stack <code>events</code>.
     * 
     * @param ev
     *            the {@link AbstractHistoryEvent HistoryEvent} to add to the stack.
     */
    public void addEvent(final AbstractHistoryEvent ev) {
        // The event goes on top of the stack, which is what isAfter() peeks at.
        events.add(ev);
    }

    /**
     * Removes an event from the stack <code>events</code>.
     * 
     * @param ev {@link AbstractHistoryEvent HistoryEvent} to remove from the stack.
     */
    public void removeEvent(final AbstractHistoryEvent ev) {
        // Only the first matching element is removed; other occurrences stay.
        events.remove(ev);
    }

    /**
     * Checks the stack <code>events</code> for an event.
     * 
     * @param ev
     *            the {@link AbstractHistoryEvent HistoryEvent} in question
     * @return a boolean indicating whether or not the stack contains the
     *         {@link AbstractHistoryEvent HistoryEvent} in question.
     */
    public boolean hasEvent(final AbstractHistoryEvent ev) {
        return events.contains(ev);
    }

    /**
     * Checks whether there are currently any recorded events that effect the {@link HistoryEntry}.
     * 
     * @return <code>true</code> if there are no registered events
     */
    public boolean isClean() {
        return events.isEmpty();
    }

    /**
     * Simply return the check sum of the actual current value.
     * 
     * @see IFieldEntry#getCheckSum()
     */
    @Override
    public int getCheckSum() {
        // The check sum is taken from current even when the entry is hidden or deleted; it is 0
        // without a current value.
        return (current != null) ? current.getCheckSum() : 0;
    }

    /**
     * The <code>toString()</code> method returns only a string containing the entries value and the
     * status regarding the status whether the original value is recorded or not.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();

        // append value
        if (current == null) {
            sb.append("null");
        } else {
            sb.append((current instanceof TypedElement) ? ((TypedElement) current)
                    .getStringRepresentation() : current.toString());

            // append additional info
            if (hidden) {
                sb.append(" (is hidden, ");
            } else {
                sb.append(" (");
            }
            if (orig != null) {
                sb.append("has an original)");
            } else {
                sb.append("was added)");
            }
        }

        return sb.toString();
    }

    /**
     * Compares the visible current entry (see {@link #getEntry()}) with the given object; another
     * <code>HistoryEntry</code> is compared by its visible current entry. A <code>null</code> object
     * equals a missing or default current value.
     */
    @Override
    public boolean equals(Object obj) {
        // This check comes before the identity check, so an entry without pd is not even equal to
        // itself.
        if (pd == null) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        // Another entry is replaced by its visible entry, so two entries on the same value compare
        // equal.
        if (obj instanceof HistoryEntry) {
            obj = ((HistoryEntry) obj).getEntry();
        }

        if (obj == null) {
            // This uses current, not getEntry(), so a hidden entry whose current is null or
            // default still equals null.
            if ((current == null) || pd.getType().isDefaultValue(current)) {
                return true;
            }
            return false;
        }

        // Let the {@link IFieldEntry} handle the comparison
        final IFieldEntry value = getEntry();
        if ((value != null) && value.equals(obj)) {
            return true;
        }

        return false;
    }

    /**
     * Uses the identity hash code.
     */
    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
