package de.evbenia.model.elements.entities;

import de.evbenia.model.metamodel.entities.TypeDefinition;
import de.evbenia.model.metamodel.process.BaseTypeFactory;

/**
 * A simple text, non decimal type for Evbenia elements. Standard {@link String}
 * is treated as {@link StringElement}, i.e., only defaulting to empty strings
 * and line breaks consistent across platform applications.
 */
public class StringElement implements IPrimitiveElement {

	/**
	 * The neutral element of this class (i.e., empty string).
	 */
	public final static StringElement DEFAULT = new StringElement("");

	/**
	 * Platform line separator replacing all line breaks in any string
	 * element.
	 */
	public final static String CRLF = System.getProperty("line.separator");

	/**
	 * The real element value (i.e., a simple text, i.e., a plain string).
	 */
	private String value;

	/**
	 * Creates a new string element for the given value replacing "correctly"
	 * some line breaks.
	 * 
	 * @param value
	 *            String to replace some CR/LFs, if null empty string.
	 */
	public StringElement(Object value) {
		// The wrapper is removed first so that the wrapped value, not the wrapper, is then
		// converted to text.
		if (value instanceof IEntryWrapper) // remove wrappers prior to
											// modifications
			value = ((IEntryWrapper) value).getValue();
		if (value instanceof IElement)
			value = ((IElement) value).getStringValue();
		if (value == null)
			value = "";

		// The "\r\n" alternative comes first so a Windows break becomes one separator, not two;
		// "a\r\nb" becomes "a" + CRLF + "b".
		this.value = value.toString().replaceAll(
				"\\r\\n|\\r|\\n", CRLF);
	}

	@Override
	public TypeDefinition getType() {
		return (BaseTypeFactory.getStringType());
	}

	@Override
	public String getValue() {
		return (value);
	}

	@Override
	public boolean getBooleanValue() {
		// Only empty or blank text and the English or German words for false or no give false; any
		// other text, "0" included, gives true.
		String text = value.toLowerCase().trim();
		return !(text.isEmpty() || "false".equals(text) || "falsch".equals(text) || "no"
				.equals(text) || "nein".equals(text));
	}

	@Override
	public Number getNumberValue() {
		try {
			return (DecimalElement.parseNumber(value));
		} catch (NumberFormatException e) {
			return (0);
		}
	}

	@Override
	public boolean isIntegerType() {
		return (false);
	}

	@Override
	public String getStringValue() {
		return (value);
	}

	@Override
	public boolean isDefault() {
		return (value.isEmpty());
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof StringElement))
			return (false);
		return (value.equals(((StringElement) obj).value));
	}

	@Override
	public int hashCode() {
		return (value.hashCode());
	}

	@Override
	public int getCheckSum() {
		return (value.hashCode());
	}

	@Override
	public String toString() {
		return ("\"" + value + "\"");
	}

	@Override
	public int compareTo(IElement o) {
		// Ordering ignores case, so "abc" and "ABC" compare as 0 even though equals tells them
		// apart.
		return value.compareToIgnoreCase(o.getStringValue());
	}
}
