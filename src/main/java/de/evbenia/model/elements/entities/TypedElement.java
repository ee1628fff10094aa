/*
 * Holds one instance of a user type: its primary key, a map from property definitions to field
 * entries, and the raw foreign keys per property that a loader resolves later. Type lookup,
 * deletion, erasure and uniqueness checks all go to the TypeManager given at construction. Reads
 * through getProperty fall back to a new, stored list for to-many properties or to the type's
 * default value for to-one properties. Writes through setPropertyInternal drop an entry that is
 * null or equals the default. The element is also its own entry wrapper, so it can be the value of
 * another element's property.
 */
package de.evbenia.model.elements.entities;

import de.evbenia.core.utils.MapOfLists;
import de.evbenia.model.elements.process.TypeManager;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Object entity, implements an instance of a TypeDefinition.
 */
public class TypedElement implements IEntryWrapper, IElement {
	private final TypeManager tm;
	private final Map<PropertyDefinition, IFieldEntry> fields = new HashMap<PropertyDefinition, IFieldEntry>();
	/**
	 * Primary keys of related elements per property, filled while reading. TablesLoader turns them
	 * into property values and then sets this field to null, so it is only usable before relations
	 * are initialized.
	 */
	public MapOfLists<PropertyDefinition, Integer> foreignKeys = new MapOfLists<PropertyDefinition, Integer>();
	/**
	 * Stays -1 unless the two-argument constructor or a direct assignment sets it.
	 */
	public int pk = -1;

	public TypedElement(TypeManager tm, int primaryKey) {
		this(tm);
		this.pk = primaryKey;
	}

	public TypedElement(TypeManager tm) {
		this.tm = tm;
	}

	public String getStringRepresentation() {
		TypeDefinition td = getType();
		return (td == null ? "noType" : (td.getName() == null ? "noTypeName": td.getName())) + "("+ pk +")";
	}

	public IFieldEntry getProperty(PropertyDefinition pd) {
		IFieldEntry value = fields.get(pd);
		// A to-many miss creates an empty PropertyList and stores it, so later calls return the
		// same list. A to-one miss returns the type's default value without storing it.
		if (value == null)
			if (pd.isToMany())
				value = newPropertyList(pd);
			else
				value = pd.getType().getDefaultValue();
		return value;
	}

	/**
	 * Returns the IFieldEntry representation of the given PropertyDefinition, if
	 * any. Null otherwise.
	 */
	public IFieldEntry getValueIfExist(PropertyDefinition pd) {
		return fields.get(pd);
	}

	public boolean hasProperty(PropertyDefinition pd) {
		return fields.containsKey(pd);
	}

	public PropertyList newPropertyList(PropertyDefinition pd) {
		PropertyList list = new PropertyList(this, pd);
		fields.put(pd, list);
		return list;
	}

	public boolean setProperty(PropertyDefinition pd, IFieldEntry entry) {
		// A to-many property gets past this check only with a null entry.
		if (pd == null || (pd.isToMany() && entry!=null))
			throw new de.evbenia.core.utils.InternalError("setProperty() can only be used for toOne properties.");
		IFieldEntry adapted = pd.getType().adaptValue(entry);
		IFieldEntry old = fields.get(pd);
		// Reports no change when both new and old values are null, or when the adapted value
		// passes isRequiredType and equals the stored one. Otherwise it writes and returns true,
		// even if setPropertyInternal finds nothing changed.
		if (adapted == null && old == null ||
			adapted != null && pd.getType().isRequiredType(adapted) && adapted.equals(old))
			return false;
		setPropertyInternal(pd, adapted);
		return true;
	}

	/**
	 * Sets the property. Returns true if there was a change of values (or the
	 * property wasn't set so far).
	 */
	public boolean setPropertyInternal(PropertyDefinition pd, IFieldEntry entry) {
		if (pd == null)
			return false;
		// Wrapper entries such as TypedElement never count as the default, so a related element is
		// always stored. A plain entry equal to the default is removed instead, and true is
		// returned only if something was removed.
		if (entry == null || !(entry instanceof IEntryWrapper) && entry.equals(pd.getType().getDefaultValue())) {
			// should not be set with null or default value
			if (fields.remove(pd) != null) {
				return true;
			} else {
				return false;
			}
		} else {
			IFieldEntry put = fields.put(pd, entry);
			// put returns the previous entry; an equal previous value counts as no change.
			if (put != null && entry.equals(put)) {
				return false;
			} else {
				return true;
			}
		}
	}

	public void loadProperty(PropertyDefinition pd, IFieldEntry entry) {
		// Stores the entry as given: no adaptation, no default check, no change result.
		fields.put(pd, entry);
	}

	/**
	 * Links both sides: this element's property, then the reverse property on the target pointing
	 * back at this, if a reverse exists. To-many sides append directly to the PropertyList that
	 * getProperty creates on first use.
	 */
	public void relateForTest(PropertyDefinition pd, TypedElement entry) {
		if (!pd.isToMany()) {
			setPropertyInternal(pd, entry);
		} else {
			List<IListEntry> list = ((PropertyList)getProperty(pd)).list;
			list.add(entry);
		}
		PropertyDefinition rpd = pd.reverse;
		if (rpd == null)
			return;
		if (!rpd.isToMany())
			entry.setPropertyInternal(rpd, this);
		else {
			List<IListEntry> list = ((PropertyList)entry.getProperty(rpd)).list;
			list.add(this);
		}
	}

	public Set<PropertyDefinition> getAllExistingFields() {
		// This is the map's live key set, not a copy.
		return fields.keySet();
	}

	public List<TypedElement> checkUnique(PropertyDefinition pd, Object ref) {
		return tm.checkUnique(this, pd, ref);
	}

	@Override
	public TypeDefinition getType() {
		// With no TypeManager the type is null, which the string methods print as "noType".
		return tm != null ? tm.getType() : null;
	}

	public boolean isDeleted() {
		if (tm != null && tm.isDeleted(this))
			return true;
		return false;
	}

	public void delete() {
		tm.deleteElement(this);
	}

	public void erase() {
		tm.eraseElement(this);
	}

	public void unDelete() {
		tm.unDeleteElement(this);
	}

	@Override
	public TypedElement getEntry() {
		// A deleted element reads as null when it is used as a field entry.
		return isDeleted() ? null : this;
	}

	@Override
	public Object getValue() {
		return getEntry();
	}

	@Override
	public boolean getBooleanValue() {
		return false;
	}

	@Override
	public Number getNumberValue() {
		return new Integer( 0);
	}

	@Override
	public boolean isIntegerType() {
		return false;
	}

	@Override
	public String getStringValue() {
		return toString();
	}

	@Override
	public boolean isDefault() {
		return false;
	}

	@Override
	public int getCheckSum() {
		return pk;
	}

	@Override
	public String toString() {
		TypeDefinition td = getType();
		return (td == null ? "noType" : (td.getName() == null ? "noTypeName": td.getName())) + "("+ pk + (isDeleted() ? ", deleted" : "") +")";
	}

	@Override
	public int compareTo(IElement o) {
		if (o instanceof TypedElement) {
			TypeDefinition oType = ((TypedElement)o).getType();
			TypeDefinition xtype = getType();
			// Elements of the same type are ordered by primary key; for example, pk 3 against pk 7
			// gives -4. Elements of different types are ordered by type id. Wrappers are compared
			// by their wrapped entry, and any other object gives -1.
			if (xtype==oType) // use "==" for fast implementation
				return pk - ((TypedElement)o).pk;
			else
				return xtype.id - oType.id;
		}
		else if (o instanceof IEntryWrapper)
			return compareTo((IElement)((IEntryWrapper)o).getEntry());
		return -1;
	}
}
