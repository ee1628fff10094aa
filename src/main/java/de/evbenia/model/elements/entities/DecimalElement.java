package de.evbenia.model.elements.entities;

import de.evbenia.model.evaluation.formatting.NumberFormatter;
import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;

/**
 * Representation of all decimal and rational numbers.
 * 
 * Note that this class is called 'DecimalElement' instead of 'RealElement', since decimal implicitly 
 * stores all integer values that may be represented in any usual decimal format. A pure 'RealElement' 
 * might be restricted to storing 'non-integer' values.
 * 
 */
public class DecimalElement implements IPrimitiveElement {
	
	/** actual numeric representation */
	public double value;
	
	/** default value for real-elements */
	public final static DecimalElement DEFAULT = new DecimalElement(0);
	
	/**
	 * Overloaded constructor.
	 * 
	 * @param i
	 * initial value
	 */
	public DecimalElement(double i) {
		this.value = i;
	}
	
	/**
	 * Overloaded constructor.
	 * 
	 * @param value
	 * initial value
	 */
	public DecimalElement(Object value) {
		if (value instanceof IEntryWrapper) {
			value = ((IEntryWrapper) value).getValue();
		}
		
		// Number is checked before IElement and Boolean.
		if (value instanceof Number) {
			this.value = ((Number) value).doubleValue();
		}
		else if (value instanceof IElement) {
			this.value = ((IElement) value).getNumberValue().doubleValue();
		}
		else if (value instanceof Boolean) {
			this.value = ((Boolean) value)? 1 : 0;
		}
		else {
			try {
				// Text that cannot be parsed yields 0.
				this.value = parseNumber(value);
			}
			catch (NumberFormatException e) {
				this.value = 0;
			}
		}
	}
	
	/** 
	 * Global default formatter for parsing numbers, not bound to a specific user session.
	 */
	private static NumberFormatter dflt = null;
	
	/** translates any text representation of a number into a double value.
	 * 
	 * @param value
	 * object with text representation of number, or null for 0.
	 */
	public static double parseNumber(Object value) {
		if (value==null) {
			return 0;
		}
		String txt = value.toString().trim();
		if (txt.contains("\u00a0")) {
			// non-breaking spaces are omitted, since these are often used by users to format numbers
			txt = txt.replaceAll("\u00a0", "");
		}
		// plain numbers in any notation: the last separator is the decimal one, unless only one kind is repeated
		String plain = txt.replace(',', '.');
		int last = plain.lastIndexOf('.');
		boolean decimal = last >= 0 && (plain.indexOf('.') == last || txt.contains(",") && txt.contains("."));
		plain = decimal ? plain.substring(0, last).replace(".", "") + plain.substring(last) : plain.replace(".", "");
		try {
			return Double.parseDouble(plain);
		}
		catch (NumberFormatException e) {
			// formatted text: parsed by the default formatter
		}
		if (dflt==null) {
			dflt = new NumberFormatter(null, false, false);
		}
		// Reached only when the normalized text is not a plain number. The shared default
		// formatter is created lazily on first use.
		Object parsed = dflt.parse(txt);
		if (parsed instanceof Number) {
			return ((Number) parsed).doubleValue();
		}
		// Throws NumberFormatException when neither parse succeeds; both constructors catch it.
		return Double.parseDouble(txt);
	}
	
	@Override
	public TypeDefinition getType() {
		return BaseTypeFactory.getDecimalType();
	}

	@Override
	public Number getValue() {
		return value;
	}

	@Override
	public boolean getBooleanValue() {
		if (value!=0) {
			return true;
		}
		return false;
	}
	
	public Number getNumberValue() {
		return value;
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
		if (value == 0) {
			return true;
		}
		return false;
	}

	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof DecimalElement)) {
			return false;
		}
		if (this.value == ((DecimalElement) obj).value) {
			return true;
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// Truncation keeps this consistent with equals: equal values give equal hashes, and 0.0
		// and -0.0 both give 0.
		return (int) value;
	}
	
	@Override
	public int getCheckSum() {
		// The checksum is built from the decimal text, so 1.0 and 1.0000001 give different
		// checksums.
		return (value + "").hashCode();
	}

	@Override
	public int compareTo(IElement o) {
		// Compares numerically with any element, e.g. 2.0 equals IntegerElement 2 in order.
		return Double.compare(value, o.getNumberValue().doubleValue());
	}

	@Override
	public String toString() {
		return "" + value;
	}
	
}
