package de.evbenia.core.xml;

/**
 * Maps one XML attribute to a member of the mapped object; subclasses may customize how the value is written.
 */
public class AttributeDefinition {

	/** The name of the XML attribute. */
	final String attrName;

	/** The name of the member (getter/setter or field) that holds the value. */
	final String memberName;

	/**
	 * @param attrName the name of the XML attribute
	 * @param memberName the name of the member that holds the value
	 */
	public AttributeDefinition(String attrName, String memberName) {
		this.attrName = attrName;
		this.memberName = memberName;
	}

	/**
	 * Converts the member value to the attribute text; an empty result omits the attribute.
	 *
	 * @param value the member value, never null
	 * @param element the object owning the member
	 * @return the attribute text
	 */
	protected String valueToString(Object value, Object element) {
		return value.toString();
	}
}
