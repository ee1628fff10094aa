package de.evbenia.model.elements.persistence;

import de.evbenia.core.utils.StringUtil;
import de.evbenia.model.elements.entities.ControlledPath;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.TypedElement;
import de.evbenia.model.history.entities.HistoryEntry;
import de.evbenia.model.metamodel.entities.MetaModel;
import de.evbenia.model.metamodel.entities.PropertyDefinition;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.persistence.changeRecords.IChangeItem;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

/**
 * A change item can represent any kind of change created or processed by the
 * ModelKernel.
 */
public class ModelChangeItem implements IChangeItem {
	private MetaModel mm;
	private TypedElement te;
	/**
	 * Runtime-only link; it is not written with the change record.
	 */
	public transient HistoryEntry history; // not persistent

	public int changeType;

	/* elements should be always set */
	public int tdNo = -1; // typeIndex number
	public int teNo = -1; // typeElement primary key

	/* only set for entry modifying actions, must be resolved to Property object */
	public int pdNo = -1;

	/* only set if property is completed by base type */
	public IFieldEntry entry;

	/* only set if property is completed by multiplicity */
	public int relNo = -1;

	/* only valid for insert, cut or inverse links */
	public boolean after;
	public TypedElement ref;
	public int refNo = -1;

	public ControlledPath cPath;

	/**
	 * Exactly one of mm or te should be set; getType(int) throws when neither is.
	 */
	public ModelChangeItem(MetaModel mm) {
		this.mm = mm;
	}

	public ModelChangeItem(TypedElement te) {
		this.te = te;
	}

	@Override
	public byte getType() {
		// Type code 1 is the only one TablesLoader.readChangeRecordEntry turns into a
		// ModelChangeItem.
		return 1;
	}

	/**
	 * Does nothing for items built from a MetaModel; their numbers come from the record stream
	 * instead.
	 */
	public void init() {
		if (te != null) {
			tdNo = te.getType().id;
			teNo = te.pk;
		}
	}

	public TypeDefinition getTypeDef() {
		return getType(tdNo);
	}

	public PropertyDefinition getProperty() {
		TypeDefinition td = getType(tdNo);
		return td != null ? td.getPropDef(pdNo) : null;
	}

	/**
	 * Plain sum of the fields, so swapped values give the same result, e.g. tdNo 2, teNo 5 and
	 * tdNo 5, teNo 2.
	 */
	public int getCheckSum() {
		return changeType + tdNo + teNo + pdNo
				+ (entry != null ? entry.getCheckSum() : 0) + relNo
				+ (after ? 1 : 0) + refNo
				+ (cPath != null ? cPath.getCheckSum() : 0);
	}

	/**
	 * When built from an element, the index is ignored and the element's own type is returned.
	 */
	private TypeDefinition getType(int index) {
		if (mm != null)
			return mm.getUserType(index);
		if (te != null)
			return te.getType();
		throw new RuntimeException(
				"Internal program error: Should have either MM or TE");
	}

	public String getTextRepresentation() {
		StringBuilder content = new StringBuilder();
		// A failing toString() is turned into its stack trace text, so this method still returns a
		// string.
		try {
			content.append(toString());
		} catch (Exception e) {
			StringWriter writer = new StringWriter();
			e.printStackTrace(new PrintWriter(writer));
			content.append(writer.getBuffer().toString());
			content.append(StringUtil.CRLF);
		}
		return content.toString();
	}

	/**
	 * Returns a String representation of this change's base element.
	 * 
	 * @return A String representation of this change's base element.
	 */
	public String getBaseElementString() {
		return baseToString(getType(tdNo));
	}

	/**
	 * Returns a String representation of the changes property.
	 * 
	 * @return A String representation of the affected property.
	 */
	public String getPropertyString() {
		return propToString(getProperty());
	}

	public String valueToString() {
		return valueToString(entry, relNo);
	}

	@Override
	public String toString() {
		TypeDefinition td = getType(tdNo);
		PropertyDefinition pd = getProperty();

		// Codes 11 to 15 match those in readChangeRecordEntry; 11 and 12 carry no property fields.
		switch (changeType) {
		case 11:
			return "create " + baseToString(td);
		case 12:
			return "delete " + baseToString(td);
		case 13:
			return "set    " + propToString(pd) + ": " + valueToString();
		case 14:
			return "insert " + propToString(pd) + ": " + valueToString()
					+ refToString();
		case 15:
			return "cut    " + propToString(pd) + ": " + valueToString();
		}

		return "undefined change type";
	}

	/**
	 * toString implementation of the TypedElement represented by the given
	 * TypeDefinition and the internal pk.
	 */
	private String baseToString(TypeDefinition td) {
		return (td == null ? "UndefinedType[" + tdNo + "]" : td.getName()) + "("
				+ teNo + ")";
	}

	/**
	 * toString implementation of the Property represented by the given
	 * PropertyDefinition.
	 */
	private String propToString(PropertyDefinition pd) {
		if (pd == null)
			return "Property_with_index(" + pdNo + ")";
		return baseToString(pd.getOwner()) + "." + pd.getName();
	}

	/**
	 * toString method of primitive values and TypedElements. Uses the
	 * PropertyDefinition to determine the value's Type.
	 * 
	 * @param value
	 *            The value to be used for the String representation. May be
	 *            null.
	 * @param pk
	 *            The primary key to be used if the given value represents an
	 *            object (not a primitive value).
	 * @return A String representation of the arguments.
	 */
	private String valueToString(Object value, int pk) {
		// Checked before the property lookup, so paths print even when pdNo cannot be resolved.
		if (value instanceof ControlledPath)
			return cPathToString((ControlledPath) value);
		PropertyDefinition pd = getProperty();
		if (pd == null)
			return "pd(" + pdNo + ")_notFound";
		TypeDefinition td = pd.getType();
		if (td.isBaseType())
			return asString(value);
		// Values of non-base types are shown by type name and the given key, not by the value
		// itself.
		return td.getName() + "(" + pk + ")";
	}

	private String asString(Object value) {
		if (value instanceof String)
			return "\"" + value.toString() + "\"";
		return value != null ? value.toString() : "null";
	}

	/**
	 * toString implementation for the value in the change record represented by
	 * a change item. Returns a String containing the referenced element, or the
	 * empty String if no reference exists for this change.
	 * 
	 * @return A String representation of this change record's referenced
	 *         element. The empty String if no reference is used.
	 */
	private String refToString() {
		// Empty only when there is neither a reference index nor a reference object.
		if (refNo < 0 && ref == null)
			return "";
		return (after ? " after " : " before ") + valueToString(ref, refNo);
	}

	private String cPathToString(ControlledPath cPath) {
		List<Integer> loadedPath = cPath.loadedPath;
		if (loadedPath.isEmpty())
			return cPath.toString();

		StringBuilder sb = new StringBuilder();
		// loadedPath holds pairs of type index and pk; the inner i++ steps over the pk, e.g. [3,
		// 10, 4, 22] gives two entries. An odd length makes the last get() go out of range.
		for (int i = 0; i < loadedPath.size(); i++) {
			int index = loadedPath.get(i++);
			int pk = loadedPath.get(i);
			if (sb.length() != 0)
				sb.append(", ");
			sb.append(getType(index).getName() + "(" + pk + ")");
		}
		return "ControlledPath(" + sb + ")";
	}

}
