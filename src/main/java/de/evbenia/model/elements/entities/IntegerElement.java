package de.evbenia.model.elements.entities;

import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;

/**
 * Representation of integer elements.
 * This implementation is similar to the {@link DecimalElement}, but the number is restricted
 * and rounded to an integer value. This applies also to textual representations of such
 * numbers.
 * 
 */
public class IntegerElement implements IPrimitiveElement {

	public int value;
	
	/** represents default for integers */
	public final static IntegerElement DEFAULT = new IntegerElement(0);
	
	/**
	 * Overloaded constructor. This allocates the value of int
	 * to a new object.
	 * 
	 * @param i
	 * initial value
	 */
	public IntegerElement(int i) {
		this.value = i;
	}
	
	/**
	 * Overloaded constructor.
	 * 
	 * @param value
	 * initial value
	 */
	public IntegerElement(Object value) {
		if (value instanceof IEntryWrapper) {
			value = ((IEntryWrapper) value).getValue();
		}
		
		// Only Integer is taken directly; other Numbers are rounded below.
		if (value instanceof Integer) {
			this.value = (Integer) value;
		}
		else if (value instanceof Boolean) {
			this.value = ((Boolean) value)? 1 : 0;
		}
		else {
			// Null and unparsable text both leave 0.0.
			Number num = 0.0;
			if (value instanceof IElement) {
				num = ((IElement) value).getNumberValue();
			}
			else if (value instanceof Number) {
				num = (Number) value;
			}
			else {
				try {
					num = DecimalElement.parseNumber(value);
				}
				catch (NumberFormatException e) {
					// nothing to do..
				}
			}
			// Math.round rounds halves up: 2.5 gives 3 and -2.5 gives -2. Values outside the int
			// range wrap when narrowed from long.
			this.value = Long.valueOf(Math.round(num.doubleValue())).intValue();
		}
	}
	
	@Override
	public TypeDefinition getType() {
		return BaseTypeFactory.getIntegerType();
	}
	
	@Override
	public Object getValue() {
		return value;
	}
	
	@Override
	public boolean getBooleanValue() {
		if (value != 0) {
			return true;
		}
		return false;
	}
	
	public Number getNumberValue() {
		return value;
	}
	
	@Override
	public boolean isIntegerType() {
		return true;
	}
	
	@Override
	public String getStringValue() {
		return toString();
	}

	@Override
	public boolean isDefault() {
		if (value == 0) {
			return true;
		}
		return false;
	}

	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof IntegerElement)) {
			return false;
		}
		if (this.value == ((IntegerElement) obj).value) {
			return true;
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return value;
	}

	@Override
	public int getCheckSum() {
		return value;
	}
	
	@Override
	public String toString() {
		return "" + value;
	}

	@Override
	public int compareTo(IElement o) {
		// Comparison uses double values, so a DecimalElement 2.5 sorts above 2.
		return Double.compare(value, o.getNumberValue().doubleValue());
	}
	
}
