package de.evbenia.model.elements.entities;

import de.evbenia.core.logging.I18NMessages;
import de.evbenia.model.I18NKeys;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;

/**
 * Representation of boolean values.
 * 
 */
public class BooleanElement implements IPrimitiveElement {
	
	/** flag handled by this object */
	public boolean value;
	
	/** a default BooleanElement is always false */
	public static final BooleanElement DEFAULT = new BooleanElement(false);
	
	/**
	 * Overloaded constructor.
	 * 
	 * @param b
	 * 	initial value
	 */
	public BooleanElement(boolean b) {
		this.value = b;
	}
	
	/**
	 * Overloaded constructor.
	 * The object accepts all numeric values other than zero as true. Boolean values and the
	 * textual representations 'wahr', 'yes', 'ja' or 'true' are treated as true.
	 * 
	 * @param value
	 * 	initial value
	 */
	public BooleanElement(Object value) {
		// A null argument leaves the field at its initial false.
		if (value != null) {
			// Wrappers are unwrapped first, so the type checks below see the wrapped value.
			if (value instanceof IEntryWrapper) {
				value = ((IEntryWrapper) value).getValue();
			}
			if (value instanceof Boolean) {
				this.value = (Boolean) value;
			}
			else if (value instanceof IElement) {
				this.value = ((IElement) value).getBooleanValue();
			}
			else if (value instanceof Number) {
				// Any non-zero number is true, including -1 and NaN; 0.0 and -0.0 are false.
				this.value = ((Number) value).doubleValue() != 0;
			}
			else {
				// Text is compared case-insensitively after trimming, so "1" or "on" as text give
				// false, since only the listed words and "true" match.
				value = value.toString().trim().toLowerCase();
				if ("wahr".equals(value) || "yes".equals(value) || "ja".equals(value)) {
					this.value = true;
				}
				else {
					this.value = Boolean.parseBoolean((String) value);
				}
			}
		}
	}
	
	@Override
	public TypeDefinition getType() {
		return BaseTypeFactory.getBooleanType();
	}
	
	@Override
	public Object getValue() {
		return value;
	}

	public boolean getBooleanValue() {
		return value;
	}

	public Number getNumberValue() {
		return value? 1 : 0;
	}
	
	public String getStringValue() {
		return toString();
	}

	public boolean isIntegerType() {
		return false;
	}

	@Override
	public boolean isDefault() {
		return !value;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof BooleanElement)) {
			return false;
		}
		if (this.value == ((BooleanElement) obj).value) {
			return true;
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// Matches equals: equal flags give equal hashes.
		return value? 1 : 0;
	}
	
	@Override
	public int getCheckSum() {
		return value? 1 : 0;
	}

	@Override
	public String toString() {
		// The text depends on the current translation of trueValue/falseValue, so getStringValue
		// is locale-dependent.
		return "" + I18NMessages.getMessage(value? I18NKeys.trueValue : I18NKeys.falseValue);
	}

	@Override
	public int compareTo(IElement o) {
		/**
		 * The boolean representation of any other Element is compared.
		 * For false/true this means that only 1/1 and 0/0 return 0, while 0/1 is
		 * less than 0 and 1/0 is greater than 0. 
		 */
		boolean other = o.getBooleanValue();
		// false sorts before true; o must not be null.
		return other==value? 0 : (value? 1 : -1);
	}
}
