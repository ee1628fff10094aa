package de.evbenia.model.metamodel.entities;

import de.evbenia.core.logging.I18NMessage;
import de.evbenia.core.logging.I18NMessages;
import de.evbenia.core.logging.II18nMsg;
import de.evbenia.core.utils.DateUtil;
import de.evbenia.core.utils.StringUtil;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.elements.entities.BooleanElement;
import de.evbenia.model.elements.entities.IElement;
import de.evbenia.model.elements.entities.IFieldEntry;
import de.evbenia.model.elements.entities.IPrimitiveElement;
import de.evbenia.model.elements.entities.StringElement;
import de.evbenia.model.evaluation.entities.EvaluationMessage;
import de.evbenia.model.evaluation.entities.operands.IOperand;
import de.evbenia.model.evaluation.formatting.DateFormatter;
import de.evbenia.model.evaluation.formatting.IEvalResultFormatter;
import de.evbenia.model.evaluation.formatting.NumberFormatter;
import de.evbenia.model.evaluation.formatting.ToStringFormatter;
import de.evbenia.model.evaluation.process.EvaluationException;
import de.evbenia.model.history.process.ModelHistoryManager;
import de.evbenia.model.metamodel.process.BaseTypeFactory;

import java.util.ArrayList;
import java.util.List;

/**
 *         <p>
 *         A property of a type, with a name, a type and the possibility of a
 *         reverse reference to an other property. A property is considered a
 *         base property if its type is a base type (no relationship).
 *         </p>
 */
public class PropertyDefinition implements Comparable<PropertyDefinition> {

	/**
	 * Strings to represent the copy flag to the user.
	 */
	private static String[] TO_COPY = { "", "no", "yes" };
	/**
	 * History texts are indexed by setting + 1. Index 0, the empty string, stands for the default
	 * that ModelHistoryManager.captureHistory selects.
	 */
	private static String[] TO_HISTORY = { "", "no", "yes", "lastOnly" };

	/**
	 * Constants describing if an element shall be captured in the history.
	 */
	public final static int HIST_NO = 0;
	/**
	 * setHistory maps "no", "yes" and "lastOnly" to HIST_NO, HIST_YES and HIST_LAST, that is 0, 1
	 * and 2.
	 */
	public final static int HIST_YES = 1;

	public final static int HIST_LAST = 2;

	/**
	 * Strings to represent the uniqueness setting to the user.
	 */
	private static final String[] UNIQUE_TEXTS = { "", "optional",
			"mandatory" };

	/**
	 * Constants describing base type value uniqueness.
	 */
	public final static int NOT_UNIQUE = 0;
	public final static int UNIQUE_OPTIONAL = 1;
	public final static int UNIQUE_MANDATORY = 2;

	/**
	 * Indexed by the uniqueness constants, like UNIQUE_TEXTS. NOT_UNIQUE has no message, so its
	 * entry is null.
	 */
	@SuppressWarnings("javadoc")
	public final static II18nMsg[] UNIQUE_KEYS = { null,
			I18NKeys.uniqueOptional, I18NKeys.uniqueMandatory };

	public int id;

	/**
	 * The name under which the property is accessible.
	 */
	private String name;

	/**
	 * The typeName of the property type, used for unmarshalling to set the
	 * complex reference type later.
	 */
	public String typeRef;

	/**
	 * The type owning this property.
	 */
	private TypeDefinition owner;

	/**
	 * The type this property is referring to.
	 */
	private TypeDefinition type;

	/**
	 * The (optional) reverse property at the referred type.
	 */
	public PropertyDefinition reverse;

	/**
	 * True if this property links to multiple objects.
	 */
	private boolean toMany;

	/**
	 * Derived in setType from copy1 and the kind of type; setCopy does not change it.
	 */
	public boolean copy;

	/**
	 * Indicates if a change of value shall be captured in the history.
	 */
	public int history = ModelHistoryManager.captureHistory ? HIST_YES
			: HIST_NO;

	/**
	 * Indicates if the values this property can take have to be unique.
	 */
	public int unique;

	/**
	 * Enclosed values: string of comma separated values or values in
	 * different lines.
	 */
	private String values;
	
	/**
	 * Enclosed values in a parsed list of values.
	 */
	private List<String> valueList;

	/**
	 * A default format for date or numeric representation.
	 */
	public String defltFormat;

	/**
	 * A default headline, which will be used for calculating the column
	 * width and the default label in a view table.
	 */
	public String defltHeadline;

	/**
	 * An informal descriptive text.
	 */
	public String description;

	/**
	 * The person or body responsible for the setting of this property.
	 */
	public String responsible;

	public boolean primary;

	/**
	 * A default value to be used for this property, or null, if none
	 * present.
	 */
	public String dfltValue;

	/**
	 * A default value path to be used for this property, or null, if none
	 * present.
	 */
	public IOperand dfltPath;

	/**
	 * The formatter used for this property, created on demand.
	 */
	private IEvalResultFormatter formatter;

	/**
	 * Helping variable for the copy flag.
	 */
	public int copy1;

	/**
	 * Default constructor.
	 */
	public PropertyDefinition() {
	}

	/**
	 * Constructor for objects during model creation.
	 *
	 * @param owner the parent type of this property
	 * @param name the name of this property
	 * @param type the type of this property
	 */
	public PropertyDefinition(final TypeDefinition owner, final String name,
			final TypeDefinition type) {
		// The property is registered with its owner before name and type are set, so addPropDef
		// sees it without either. owner must not be null.
		this.owner = owner;
		owner.addPropDef(this);
		// Unlike setName, this accepts an empty or duplicate name unchecked; null becomes "".
		this.name = (name != null) ? name : "";
		// copy1 is still 0 here, so a base type property starts with copy true and a relation with
		// copy false. type must not be null.
		this.setType(type);
	}

	/*
	 * Getters and Setters
	 */

	public String getName() {
		return name;
	}

	public String getPropName() {
		// Throws a NullPointerException while no owner is set.
		return owner.getName() + "." + getName();
	}

	public void setName(String name) {
		// Blank names and names the owner already holds are ignored silently. An accepted name is
		// stored untrimmed.
		if (name == null || "".equals(name.trim())) {
			return;
		}
		if (owner != null && owner.containsPropDef(name)) {
			return;
		}
		this.name = name;
	}

	public TypeDefinition getOwner() {
		return owner;
	}

	public void setOwner(TypeDefinition parent) {
		this.owner = parent;
	}

	public String getTypeRef() {
		// Until a type is set, the unmarshalled typeRef is returned.
		return (type != null) ? type.getName() : typeRef;
	}

	public TypeDefinition getType() {
		return type;
	}

	public void setType(final TypeDefinition type) {
		this.type = type;
		// Base types copy unless copy1 is 1 ("no"); relations copy only when copy1 is 2 ("yes").
		// Example: copy1 0 gives true for a base type and false for a relation.
		copy = type.isBaseType() ? copy1 != 1 : copy1 == 2;
	}

	public String getCopy() {
		if (type.isBaseType()) {
			// Only a deviation from the default for each kind is shown, so a copied base type and
			// an uncopied relation both display "". type must be set.
			return (copy) ? TO_COPY[0] : TO_COPY[1];
		} else {
			return (copy) ? TO_COPY[2] : TO_COPY[0];
		}
	}

	public void setCopy(String copy) {
		// Only copy1 changes; copy follows on the next setType call. Unknown texts are ignored.
		if (TO_COPY[0].equals(copy)) {
			copy1 = 0;
		} else if (TO_COPY[1].equals(copy)) {
			copy1 = 1;
		} else if (TO_COPY[2].equals(copy)) {
			copy1 = 2;
		}
	}

	public String getHistory() {
		if (ModelHistoryManager.captureHistory) {
			// With capture on, HIST_YES is the default and shows as ""; with capture off, HIST_NO
			// is. Example: history 2 reads index 3, "lastOnly", in both modes.
			return TO_HISTORY[history == 0 || history == 2 ? history + 1 : 0];
		} else {
			return TO_HISTORY[history == 1 || history == 2 ? history + 1 : 0];
		}
	}

	/**
	 * @param history the new history setting
	 */
	public void setHistory(String history) {
		// "" leaves history unchanged instead of restoring the default, and unknown texts do too.
		if (TO_HISTORY[1].equals(history)) {
			this.history = 0;
		} else if (TO_HISTORY[2].equals(history)) {
			this.history = 1;
		} else if (TO_HISTORY[3].equals(history)) {
			this.history = 2;
		}
	}

	public String getUnique() {
		// Uniqueness is shown only for base types; relations and untyped properties show "".
		return UNIQUE_TEXTS[(type != null && type.isBaseType()) ? unique : 0];
	}

	public void setUnique(String uniqueString) {
		if (UNIQUE_TEXTS[0].equals(uniqueString)) {
			unique = 0;
		} else if (UNIQUE_TEXTS[1].equals(uniqueString)) {
			unique = 1;
		} else if (UNIQUE_TEXTS[2].equals(uniqueString)) {
			unique = 2;
		}
	}

	public boolean isToMany() {
		return toMany;
	}

	public void setToMany(boolean tom) {
		this.toMany = tom;
	}

	/**
	 * @return true if the type of this property is hosted by the owner of
	 *         this property
	 */
	public boolean isPointingToADependentType() {
		if (type != null && type.hostType == owner) {
			return true;
		}
		return false;
	}

	/**
	 * @return true if the type of this property is the hosting type of its
	 *         owner
	 */
	public boolean isPointingToTheHostingType() {
		if (owner != null && owner.hostType == type) {
			return true;
		}
		return false;
	}

	/**
	 * @return true if the property refers to its own owner type, i.e. it is
	 *         part of a cascade of nodes
	 */
	public boolean isCascading() {
		if (owner != null && owner == type) {
			return true;
		}
		return false;
	}

	public IEvalResultFormatter getFormatter() {
		return getFormatter(false);
	}
	
	/**
	 * Creates the container instance for formatting evaluation results to getting a human readable representation. In 
	 * particular, by default this method returns a unique formatter instance used for this property.
	 * 
	 * @param forEdit indicates if this formatter is used for editing of a cell, in which case our Default Date 
	 * 					Formatter cannot be used
	 * 
	 * @return the formatter to use
	 */
	public IEvalResultFormatter getFormatter(boolean forEdit) {
		// The shared default date formatter is replaced for editing, so an edit never receives
		// that shared instance or alters it.
		if (forEdit && formatter != null && formatter == DateFormatter.getDefault()) {
			formatter = null;
		}
		if (formatter == null) {
			// Fixed values take precedence over the formatters chosen by type.
			if(hasValues()) {
				formatter = new ToStringFormatter(this);
			}
			else if (type == BaseTypeFactory.getIntegerType()) {
				formatter = new NumberFormatter(defltFormat, true, false);
			} else if (type == BaseTypeFactory.getDecimalType()) {
				formatter = new NumberFormatter(defltFormat, false, false);
			} else if (type == BaseTypeFactory.getDateType()) {
				if (DateUtil.isDefaultFormat(defltFormat) && !forEdit) {
					formatter = DateFormatter.getDefault();
				} else {
					formatter = new DateFormatter(defltFormat, false);
				}
			} else {
				formatter = new ToStringFormatter(this);
			}
		}
		return formatter;
	}

	/**
	 * Sets a new format pattern for this property, dropping the current formatter if it does not fit the type.
	 * 
	 * @param pattern
	 */
	public void setFormat(String pattern) {
		defltFormat = pattern;

		if (formatter != null) {

			// A cached formatter of the wrong kind for the type is dropped so that getFormatter
			// builds a fitting one.
			if ((type == BaseTypeFactory.getIntegerType()
					&& (!(formatter instanceof NumberFormatter) || !((NumberFormatter) formatter).isInteger()))
					|| (type == BaseTypeFactory.getDecimalType()
							&& (!(formatter instanceof NumberFormatter) || ((NumberFormatter) formatter).isInteger()))
					|| (type == BaseTypeFactory.getDateType() && 
							(!(formatter instanceof DateFormatter) || ((DateFormatter)formatter).isGoodFormat(defltFormat)))) {

				formatter = null;
			}

		}
		
		// getFormatter(true) never returns DateFormatter.getDefault(), so the pattern goes to an
		// instance of this property's own.
		getFormatter(true).setPattern(pattern);
	}

	/**
	 * Sets the internal formatter to null and clears the default format.
	 */
	public void resetFormatter() {
		formatter = null;
		// The format becomes "", not null.
		defltFormat = "";
	}
	
	public String getValues() {
		return values;
	}

	/**
	 * @return true if this property has fixed values
	 */
	public boolean hasValues() {
		return values != null && !(values.isEmpty());
	}

	public void setValues(final String values) {
		this.values = values;
		// Drops the parsed list so the next getValuesList parses the new text.
		valueList = null;
	}
	
	/**
	 * @return an indexed list of values if this property is fix definition, or null.
	 */
	public List<String> getValuesList() {
		// Parsed lazily and cached. Null or blank text yields null.
		if (values != null && !"".equals(values.trim()) && valueList == null) {
			// Splits at every comma and at every StringUtil.CRLF; quoted values cut apart this way
			// are rejoined below.
			String[] parts = values.split("," + "|" + StringUtil.CRLF);
			valueList = new ArrayList<>();

			String cache = "";

			for (int i = 0; i < parts.length; i++) {

				// get trimmed string
				String part = parts[i].trim();

				// A part opening with a quote starts a quoted value, and the blanks after the
				// quote are kept. If the same part holds a later quote, the value ends at the last
				// one: the part " b"b " gives b"b with its surrounding blanks.
				if (cache.isEmpty() && part.startsWith("\"")) {
					// no cached value, start new one
					cache += parts[i].substring(parts[i].indexOf("\"") + 1);
					
					// Check if token is already over
					int pos = cache.lastIndexOf("\"");
					if (pos >= 0) {
						// add cached value and clear cache
						valueList.add(cache.substring(0, pos));
						cache = "";
					}
				}
				else if(!cache.isEmpty()) {
					// we are currently looking for an ending quotation mark
					if (part.contains("\"")) {
						// we found one
						cache += "," + parts[i].substring(0, parts[i].indexOf("\""));
						// A closing part contributes its text up to its first quote. Parts cut at
						// a line break are rejoined with a comma as well, so " b , b " and "b "
						// become " b , b ,b ".
						valueList.add(cache);
						// restart caching
						cache = "";
					}
					else {
						// Inner parts of a quoted value stay untrimmed.
						cache += "," + parts[i];
					}
				}
				else {
					// Unquoted values are trimmed.
					valueList.add(part);
				}
			}
			
			// String.split drops trailing empty strings, so this restores the empty value after a
			// final comma, unless a blank last part such as in "cc , " already produced one.
			if(values.trim().endsWith(",") && !valueList.get(valueList.size() - 1).isEmpty()) {
				valueList.add("");
			}
			// A boolean with a single text gets "" as its second entry, so index 1, true, exists:
			// "no" becomes ["no", ""].
			if(type == BaseTypeFactory.getBooleanType() && valueList.size() == 1) {
				valueList.add("");
			}
		}
		return valueList;
	}
	
	/**
	 * Used in fixed value lists.
	 * 
	 * @param value
	 * @return the value as string, taken from the fixed values where they apply
	 */
	public String getAdaptedValue(Object value) {
		
		// contains only matches a value that is an equal String.
		List<String> values = getValuesList();
		
		if(values != null) {
			// String formatted value
			if(values.contains(value)) {
				return (String)value;
			}
			// referring to index value
			if(type == BaseTypeFactory.getIntegerType()) {
				// The value is used as an index. One outside the list, negative included, is
				// returned as its number.
				Integer index = (Integer)type.adaptValue(value).getValue();
				try {
					return values.get(index.intValue());		
				}
				catch (IndexOutOfBoundsException e) {
					return "" + index;
				}
			}
			if(type == BaseTypeFactory.getBooleanType()) {
				// false maps to entry 0 and true to entry 1; the list must hold two entries.
				return values.get(((Boolean)type.adaptValue(value).getValue()) ? 1 : 0);	
			}
		}

		// not taken from the fixed values
		if(value instanceof IElement) {
			return ((IElement)value).getStringValue();
		}
		
		return (value == null) ? "" : value.toString();
	}
	
	/**
	 * Checks if fixed values are defined for an integer or decimal property.
	 * 
	 * @return true if a list of ordered values is defined for this property's type!
	 */
	public boolean isNumberedListValue() {
		List<String> values = getValuesList();
		// Decimal properties count too, although getAdaptedValue maps indices only for integers.
		return (values != null) 
					&& (type == BaseTypeFactory.getIntegerType() || type == BaseTypeFactory.getDecimalType());
	}
	
	/**
	 * Returns the value for the given object, followed by its fixed value in parentheses for numbered lists.
	 * 
	 * @param obj
	 * @return a string containing the value
	 */
	public String getPureValue(Object obj) {
		if(isNumberedListValue()) {
			// obj must not be null.
			return obj.toString() + " (" + getAdaptedValue(obj) + ")";			
		} else {
			return obj.toString();			
		}
	}

	/**
	 * Adapts the given value to the enclosing of this property. Without fixed values, strings are parsed
	 * by the property's formatter first; finally the type adapts the value.
	 * 
	 * @param value the value to be used as field entry
	 * @return the fixed value entry, the boolean field entry, or the base types adapted value
	 * @throws EvaluationException 
	 */
	public IFieldEntry adaptValue(final Object value) throws EvaluationException {

		// Handle our fix values, restricted lists
		List<String> values = getValuesList();
		
		// Controlled path types skip fixed-value handling.
		if (values != null && !values.isEmpty() && !(type instanceof ControlledPathTypeDefinition)) {

			// Null is accepted only when "" is a member, for example through a trailing comma or
			// the boolean padding.
			if (value == null && !values.contains("")) {
				throw new EvaluationException(new I18NMessage(EvaluationMessage.FixValueCannotBeCleared, new Object[] { getMsg() }));
			} else {
				// ---INTEGER VALUES---

				if (type == BaseTypeFactory.getIntegerType()) {

					IFieldEntry entry = null;

					// take the value of an integer element
					Object val = value;
					// The element is unwrapped but kept, so an in-range value returns the caller's
					// element itself.
					if (val instanceof IPrimitiveElement) {
						entry = (IFieldEntry) val;
						val = ((IPrimitiveElement) val).getValue();
					}

					// convert boolean to integer
					if (val instanceof Boolean) {
						val = (((Boolean) val) ? 1 : 0);
					}

					// integer index value given
					if (val instanceof Integer) {
						// Valid indices run from 0 to size - 1, so with three values 3 is
						// rejected.
						if (((Integer) val).intValue() < 0 || ((Integer) val).intValue() >= values.size()) {
							throw new EvaluationException(new I18NMessage(EvaluationMessage.FixValueIndexOutOfRange, new Object[] { getMsg(), val }));
						} else {
							return (entry != null) ? entry : type.createEntryElement(val);
						}
					}
					// search string value for index
					else {
						// Text is mapped to its position, and null looks up "". Example: with
						// [low, mid, high], "mid" becomes 1.
						int pos = values.indexOf(val == null ? "" : val);
						if (pos < 0) {
							throw new EvaluationException(new I18NMessage(EvaluationMessage.FixValueNotAMember, new Object[] { getMsg(), val }));
						} else {
							return type.createEntryElement(pos);
						}
					}

				}

				// ---BOOLEAN VALUES---
				else if (type == BaseTypeFactory.getBooleanType()) {

					// convert mapped boolean values to truth wrapped in field
					// element
					if (value instanceof Boolean) {
						return type.createEntryElement(value);

						// already in correct condition
					} else if (value instanceof BooleanElement) {
						return (IFieldEntry) value;

						// try to derive truth value with corresponding item list
					} else if (values.contains(value)) {
						// Position 1 means true and any other member false. A value matching no
						// member falls through to the type.
						return type.createEntryElement(values.indexOf(value) == 1);
					}
				}

				// ---STRING VALUES---
				else if (type == BaseTypeFactory.getStringType()) {

					// reduce element to its value
					Object tempValue = value;

					if (tempValue instanceof IPrimitiveElement) {
						tempValue = ((IPrimitiveElement) tempValue).getValue();
					}

					// set value to correct type in order to run string comparison
					try {
						// An index outside the list keeps the raw value, which must then itself be
						// a listed text.
						if (tempValue instanceof Boolean) {
							tempValue = values.get(((Boolean) tempValue) ? 1 : 0);
						} else if (tempValue instanceof Integer) {
							tempValue = values.get((Integer) tempValue);
						}
					} catch (Exception e) {
					}

					// set value as string to gain string comparison
					String vl = (tempValue instanceof IPrimitiveElement) ? ((IPrimitiveElement) tempValue).getValue().toString()
							: ((tempValue != null) ? tempValue.toString() : "");

					// return error if string to set is not in given list
					if (!values.contains(vl)) {
						throw new EvaluationException(new I18NMessage(EvaluationMessage.FixValueNotAMember, new Object[] { getMsg(), vl }));
					}

					// let the type adapt the reduced value
					return type.adaptValue(tempValue);
				}

			}
		} else {
			// set to formatting of the property
			if (type != BaseTypeFactory.getStringType()) {
				// Non-string types parse strings with the property's formatter first, so the
				// configured pattern applies.
				if (value instanceof String) {
					return type.adaptValue(getFormatter().parse(value.toString()));
				} else if (value instanceof StringElement) {
					return type.adaptValue(getFormatter().parse(((StringElement) value).getStringValue()));
				}
			}
		}

		// let the type adapt the value
		return type.adaptValue(value);
	}
	
	@Override
	public int compareTo(PropertyDefinition o) {
		// Relations sort before base types, and each group sorts by name. Both types must be set.
		if (type.isBaseType()) {
			if (o.type.isBaseType()) {
				return name.compareTo(o.name);
			} else {
				return 1;
			}
		} else {
			if (o.type.isBaseType()) {
				return -1;
			} else {
				return name.compareTo(o.name);
			}
		}
	}

	public II18nMsg getMsg() {
		// null while the type is unset.
		return (type != null)
				? new I18NMessage(type.isBaseType() ? I18NKeys.property : I18NKeys.relation, new Object[] { getPropName() })
				: null;
	}

	@Override
	public String toString() {
		return (type == null) ? "noTypeYet: "
				: I18NMessages.getMessage(getMsg());
	}

}
