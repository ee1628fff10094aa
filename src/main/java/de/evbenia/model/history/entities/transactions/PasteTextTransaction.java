package de.evbenia.model.history.entities.transactions;

import de.evbenia.core.jobs.ExecutionEngine;
import de.evbenia.core.jobs.Task;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.undo.IChangeOperation;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.IListEntry;
import de.evbenia.model.elements.entities.PropertyList;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.history.entities.HistoryEntry;
import de.evbenia.model.history.entities.events.AbstractHistoryEvent;
import de.evbenia.model.history.entities.events.CreationEvent;
import de.evbenia.model.history.entities.events.PropertyEvent;
import de.evbenia.model.history.entities.events.RelationEvent;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * <code>PasteTextTransaction</code> represents the changes caused by
 * pasting text. The created elements are erased on undo and restored on redo.
 * 
 * The property events of the created elements are built asynchronously after
 * the transaction was committed; <code>getEvents</code> waits for them.
 */
public class PasteTextTransaction extends AbstractModelTransaction {


	/**
	 * <code>List</code> of <code>TypedElements</code> that were created by the
	 * transaction. 
	 */
	private List<TypedElement> elements;

	
	/**
	 * Set of <code>PropertyDefinitions</code> that have to be considered for
	 * the <code>PropertyEvents</code>. The set is processed once, with a delay,
	 * after the transaction was committed.
	 */
	public Set<PropertyDefinition> pds = new HashSet<PropertyDefinition>();
	
	/**
	 * List of <code>AbstractHistoryEvents</code> that were created when text
	 * was pasted.
	 */
	private List<AbstractHistoryEvent> events = new ArrayList<AbstractHistoryEvent>();
	

	/**
	 * Whether the object was undone to control the <code>getEvents</code> method.
	 */
	private boolean isUndone;


	/**
	 * Whether the pre-processing for events was initiated.
	 */
	private boolean settingEvents;

	
	
	public void setElements(List<TypedElement> elements) {
		this.elements = elements;
	}

	
	/**
	 * This is the type of the first pasted element, or null when the list is unset or empty.
	 */
	public TypeDefinition getType() {
		return elements == null || elements.isEmpty() ? null : elements.get(0).getType();
	}

	
	/* (non-Javadoc)
	 * @see de.evbenia.model.history.entities.transactions.AbstractModelTransaction#getEvents(java.lang.Class)
	 */
	@Override
	public List<AbstractHistoryEvent> getEvents(Class<? extends AbstractHistoryEvent> clazz) {
		// Recorded operations come first, in reverse order, followed by the synthesized events.
		// Once undone, only the recorded operations are returned.
		List<AbstractHistoryEvent> result = super.getEvents(clazz);
		if (!isUndone) {
			if (clazz == CreationEvent.class) {
				if (elements != null) {
					for (TypedElement te : elements) {
						// Creation events are built anew on every call and never stored. They
						// belong to no HistoryEntry.
						result.add(new CreationEvent(te));
					}
					return result;
				}
			} else if (clazz == PropertyEvent.class) {
				synchronized (events) {
					// If the events are still being built, wait for them
					if (settingEvents) {
						try {
							events.wait();
						} catch (InterruptedException e) {}
					}
					result.addAll(events);
				}
			}
		}
		return result;
	}
	
	
	public void addEvent(AbstractHistoryEvent event) {
		events.add(event);
	}
	

	/* (non-Javadoc)
	 * @see de.evbenia.core.undo.AbstractTransaction#undo()
	 */
	@Override
	public void undo() {
		// Elements are erased before the contained operations are undone. Redo restores them after
		// redoing the operations, so the two run in mirror order.
		if (elements != null) {
			for (TypedElement te : elements) {
				te.erase();
			}
		}
		super.undo();
		isUndone = true;
	}


	/* (non-Javadoc)
	 * @see de.evbenia.core.undo.AbstractTransaction#redo()
	 */
	@Override
	public void redo() {
		super.redo();
		if (elements != null) {
			for (TypedElement te : elements) {
				te.unDelete();
			}
		}
		isUndone = false;
	}

	
	/**
	 * A fresh entry with no original value is appended to the element's list, and a type 24
	 * RelationEvent carrying rel is recorded. The property must hold a PropertyList or the cast
	 * fails.
	 */
	public void setToManyRelation(TypedElement te, PropertyDefinition pd, TypedElement rel) {
		HistoryEntry hEntry = new HistoryEntry(te, pd, null);
		hEntry.current = rel;
		List<IListEntry> plist = ((PropertyList) te.getProperty(pd)).list;
		plist.add(hEntry);
		
		RelationEvent hEvent = new RelationEvent(24, hEntry);
		hEvent.related = rel;
		addEvent(hEvent);
	}


	public void transactionCommitted() {
		// pds is public. If it was replaced by null, nothing is scheduled and settingEvents stays
		// false.
		if (pds != null) {
			// This is set before scheduling, so a getEvents call made before the task runs waits
			// instead of returning an incomplete list.
			settingEvents = true;
			// Builds the property events of the pasted elements after a short delay.
			ExecutionEngine.schedule(new Task () {

				public void execute() {
					synchronized (events) {
						for (PropertyDefinition pd : pds) {
							// Only to-one definitions get property events. Null and to-many
							// definitions are skipped.
							if (pd != null && !pd.isToMany()) {
								IFieldEntry deflt = pd.getType().getDefaultValue();

								if (elements != null) {
									// Add history entries where required
									for (TypedElement te : elements) {
										// Only elements that already hold a value get an entry.
										// Its orig is the type's default and its current is the
										// pasted value.
										IFieldEntry value = te.getValueIfExist(pd);
										if (value != null) {
											HistoryEntry he = new HistoryEntry(te, pd, deflt);
											he.current = value;
											// The entry replaces the raw value on the element. The
											// PropertyEvent constructor then registers the event
											// with that entry.
											te.setPropertyInternal(pd, he);
											PropertyEvent pe = new PropertyEvent(he);
											pe.newValue = value;
											events.add(pe);
										}
									}
								}
							}
						}
						// Finally change the state and release the wait lock.
						settingEvents = false;
						// This wakes every getEvents call waiting on the lock, now that
						// settingEvents is false.
						events.notifyAll();
					}
				}

			}, 1000);
		}
	}
	
	
	@Override
	public II18nMsg getMsg() {
		// A paste that created no elements and holds exactly one operation shows that operation's
		// message. Otherwise the generic paste message is used.
		if (operations.size() == 1 && (elements == null || elements.isEmpty())) {
			return ((IChangeOperation) operations.get(0)).getMsg();
		} else {
			return I18NKeys.pasteText;
		}
	}
	
	
	@Override
	public String toString() {
		return I18NMessages.getMessage(getMsg());
	}	

}
