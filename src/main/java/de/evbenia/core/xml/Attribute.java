package de.evbenia.core.xml;

/**
 * One attribute of a parsed XML tag.
 */
public class Attribute {

	/** The attribute value, with entities decoded. */
	public String value;

	/**
	 * @param value the decoded attribute value
	 */
	Attribute(String value) {
		this.value = value;
	}
}
