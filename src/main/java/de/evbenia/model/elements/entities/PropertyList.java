package de.evbenia.model.elements.entities;

import de.evbenia.core.utils.ThreadsafeList;
import de.evbenia.model.metamodel.entities.PropertyDefinition;

import java.util.List;

/**
 * List of entries for one field that was defined as list type.
 * 
 */
public class PropertyList implements IFieldEntry {
	
	public final TypedElement te;
	
	public final PropertyDefinition pd;
	
	/**
	 * The list is final and thread-safe; entries are added to it directly.
	 */
	public final List<IListEntry> list = new ThreadsafeList<IListEntry>() {
	};

	/**
	 * Shortcut for creating a new property list for the specified element.
	 * 
	 * @param te
	 * 	typed element holding the property list
	 * @param pd
	 * property definition that is grouped by this list
	 */
	public PropertyList(TypedElement te, PropertyDefinition pd) {
		this.te = te;
		this.pd = pd;
	}
	
	@Override
	public Object getValue() {
		// A property list has no single value; callers read the entries in list instead.
		throw new de.evbenia.core.utils.InternalError("getValue() should not be called on a PropertyList.");
	}

	@Override
	public int getCheckSum() {
		// The sum ignores entry order and may wrap on overflow.
		int sum = 0;
		for (IListEntry entry : list) {
			sum += entry.getCheckSum();
		}
		return sum;
	}
	
	@Override
	public String toString() {
		return "PropertyList for " + (te!=null? te : "noTE") + "." +
				(pd!=null? pd.getName() : "noPd") + " " +
				"(" + list.size() + ") members.";
	}

}
